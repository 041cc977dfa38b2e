package nsz.bedrock;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.GameClient;

/**
 * Builds small packs in code and reads converted ones back.
 */
final class Packs {
    private Packs() {
    }

    /**
     * Starts the mod as the stand-in start does and returns its log once the resource pack watcher
     * is watching, so that no watcher is still setting up when a test goes on or ends.
     */
    static String start(Path gameDir) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            GameClient.load(gameDir);
            waitFor(() -> log.toString().contains("watching resourcepacks"));
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    /**
     * Polls a check for up to 10 seconds; an IOException counts as not yet.
     */
    static void waitFor(Callable<Boolean> check) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            try {
                if (check.call()) return;
            } catch (IOException notYet) {
                // the output is not there or not finished yet
            }
            if (System.nanoTime() > end) fail("not within 10 s");
            Thread.sleep(20);
        }
    }

    /**
     * Writes a zip of name/content pairs, in that order. Content is a String or a byte[].
     */
    static Path mcpack(Path file, Object... entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream os = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(os)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object c = entries[i + 1];
                zip.write(c instanceof String ? ((String) c).getBytes(StandardCharsets.UTF_8) : (byte[]) c);
                zip.closeEntry();
            }
        }
        return file;
    }

    static byte[] image(String format, int width, int height, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        return image("png", width, height, rgb);
    }

    /**
     * An uncompressed true-color TGA with the given pixels as stored, each ARGB value written as
     * B, G, R and, at 32 bpp, A.
     */
    static byte[] tga(int width, int height, int bpp, boolean topDown, String imageId, int... storedArgb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) imageId.length(), 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8), (byte) bpp, (byte) (topDown ? 0x20 : 0)});
        out.writeBytes(imageId.getBytes(StandardCharsets.US_ASCII));
        for (int p : storedArgb) {
            out.write(p);
            out.write(p >> 8);
            out.write(p >> 16);
            if (bpp == 32) out.write(p >>> 24);
        }
        return out.toByteArray();
    }

    static Map<String, byte[]> read(Path zip) throws IOException {
        Map<String, byte[]> m = new HashMap<>();
        try (ZipFile z = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> en = z.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                if (!e.isDirectory()) m.put(e.getName(), z.getInputStream(e).readAllBytes());
            }
        }
        return m;
    }

    static BufferedImage decode(byte[] data) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    static JsonObject json(byte[] data) {
        return JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
