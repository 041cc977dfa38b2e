/*
 * Converts Bedrock .mcpack archives into Java-edition resource-pack zips named "<sanitized
 * name>-converted.zip" in the game's resourcepacks folder. convertAll scans bedrockpacks and
 * resourcepacks once, and startResourcePackWatcher runs a daemon thread that converts .mcpack
 * files as they appear in resourcepacks; both hand each archive to convertSingle. convertSingle
 * writes, in order, pack.mcmeta, the icon, merged language files, remapped textures with their
 * animation metadata, and sounds. Within a step, each output path is claimed in a set of written
 * paths and only its first claimant writes it, so scan order decides which source wins. Shared
 * state is only the static Gson instance and the two name tables.
 */
package nsz.bedrock;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * Static-only converter, limited to the client environment by the Fabric annotation; no per-pack
 * state lives in fields, and every method works on the ZipFile, output stream and sets passed in.
 */
@Environment(EnvType.CLIENT)
public final class McpackConverter {
    /**
     * One Gson instance with default settings serves every JSON output here, so written files are
     * compact single-line JSON.
     */
    private static final Gson GSON = new Gson();
    /**
     * Maps Bedrock item base names (lowercased, hyphens turned into underscores, item_/icon_
     * prefix and _item suffix removed) to Java item names; mapItemName consults it before any
     * heuristic.
     */
    private static final Map<String, String> ITEM_NAME_MAP = createItemNameMap();
    /**
     * Maps Bedrock block base names to Java block names, consulted first by mapBlockName, which
     * also maps texture_data keys from terrain_texture.json.
     */
    private static final Map<String, String> BLOCK_NAME_MAP = createBlockNameMap();

    /**
     * Private so the class cannot be instantiated; all entry points are static.
     */
    private McpackConverter() {
    }

    /**
     * Finds a file entry whose backslash-normalized, lowercased name ends with the candidate, so
     * "textures/blocks/stone.png" also finds "MyPack/Textures/Blocks/Stone.png". The first match
     * in entry order is returned, or null when none ends with the text; the test is a plain string
     * suffix with no check that the match starts at a slash. Each call walks every entry, so
     * copyFromTextureJson pays one full scan per candidate it tries.
     */
    private static ZipEntry findEntryBySuffix(ZipFile inZip, String candidate) {
        String cand = normalize(candidate).toLowerCase();
        Enumeration<? extends ZipEntry> entries = inZip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            if (e.isDirectory()) continue;
            String n = normalize(e.getName()).toLowerCase();
            if (n.endsWith(cand)) return e;
        }
        return null;
    }

    /**
     * Looks up the frame time registered for a source image. Keys are normalized, lowercased paths
     * as written in Bedrock JSON, such as "textures/blocks/lava.png", so a direct hit needs the
     * entry at the archive root; otherwise the part from the last "textures/" onward is tried.
     * Example: "Pack/Textures/Blocks/Lava.png" becomes "pack/textures/blocks/lava.png", misses,
     * then "textures/blocks/lava.png" hits. Returns null for a null or empty map, a null name, or
     * no hit.
     */
    private static Integer lookupAnimHint(Map<String, Integer> hints, String entryName) {
        if (hints == null || hints.isEmpty() || entryName == null) return null;
        String key = normalize(entryName).toLowerCase();
        Integer v = hints.get(key);
        if (v != null) return v;
        int idx = key.lastIndexOf("textures/");
        if (idx >= 0) {
            String suf = key.substring(idx);
            v = hints.get(suf);
            if (v != null) return v;
        }
        return null;
    }

    /**
     * Runs a one-shot conversion pass: both folders under the game directory are created if
     * absent, then every .mcpack in bedrockpacks and then in resourcepacks is converted into
     * resourcepacks. Only a failure to create the folders is caught here; per-pack failures are
     * logged inside convertFromDir, so one bad archive does not stop the rest.
     */
    public static void convertAll(Logger logger) {
        try {
            Path gameDir = FabricLoader.getInstance().getGameDir();
            Path bedrockPacksDir = gameDir.resolve("bedrockpacks");
            Path resourcePacksDir = gameDir.resolve("resourcepacks");
            Files.createDirectories(bedrockPacksDir);
            Files.createDirectories(resourcePacksDir);

            // Both sources write into resourcepacks, so packs with the same file name in both
            // folders share one output; the timestamp check in convertSingle then skips the second
            // when the first output is not older than it.
            convertFromDir(bedrockPacksDir, resourcePacksDir, logger);
            convertFromDir(resourcePacksDir, resourcePacksDir, logger);
        } catch (IOException e) {
            logger.error("Error preparing pack directories: {}", e.toString(), e);
        }
    }

    /**
     * Converts each file in srcDir matching the glob "*.mcpack"; each conversion is wrapped so any
     * exception, runtime ones included, is logged with the file name and the loop moves on. A
     * failure to open or iterate the directory ends the scan with one error log.
     */
    private static void convertFromDir(Path srcDir, Path resourcePacksDir, Logger logger) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(srcDir, "*.mcpack")) {
            for (Path mcpack : stream) {
                try {
                    convertSingle(mcpack, resourcePacksDir, logger);
                } catch (Exception e) {
                    logger.error("Failed to convert {}: {}", mcpack.getFileName(), e.toString(), e);
                }
            }
        } catch (IOException e) {
            logger.error("Error scanning {} for .mcpack files: {}", srcDir, e.toString(), e);
        }
    }

    /**
     * Starts a daemon thread that watches the resourcepacks folder, not bedrockpacks, for created
     * or modified files and converts each one whose name ends in .mcpack, compared
     * case-insensitively. One copy can raise both a create and a modify event for the same name,
     * so convertSingle can run more than once per drop; its timestamp check skips work once the
     * output is not older than the pack. The thread stops, with a warning, when the key becomes
     * invalid or any exception escapes.
     */
    public static void startResourcePackWatcher(Logger logger) {
        Thread t = new Thread(() -> {
            try {
                Path gameDir = FabricLoader.getInstance().getGameDir();
                Path resourcePacksDir = gameDir.resolve("resourcepacks");
                Files.createDirectories(resourcePacksDir);

                try (WatchService ws = resourcePacksDir.getFileSystem().newWatchService()) {
                    // Deleting a pack raises no watched event, so its converted zip stays in
                    // place.
                    resourcePacksDir.register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
                    logger.info("BedrockConnector: watching resourcepacks for .mcpack drops...");
                    while (true) {
                        // take blocks until at least one event is queued; an interrupt throws
                        // InterruptedException, which reaches the outer catch and ends the
                        // watcher.
                        WatchKey key = ws.take();
                        for (WatchEvent<?> event : key.pollEvents()) {
                            // OVERFLOW means events were lost and carries no file name; such drops
                            // are only converted when a later event names them or convertAll runs
                            // again.
                            if (event.kind() == StandardWatchEventKinds.OVERFLOW) continue;
                            if (!(event.context() instanceof Path p)) continue;
                            String lower = p.getFileName().toString().toLowerCase();
                            if (!lower.endsWith(".mcpack")) continue;
                            // The event context is a path relative to the watched folder, so it is
                            // resolved against that folder before use.
                            Path mcpack = resourcePacksDir.resolve(p);
                            // give the writer a moment to finish the file
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException ignored) {
                            }
                            try {
                                convertSingle(mcpack, resourcePacksDir, logger);
                            } catch (Exception ex) {
                                logger.error("Failed to convert dropped pack {}: {}", p, ex.toString(), ex);
                            }
                        }
                        // reset re-arms the key for further events; it returns false once the
                        // folder can no longer be watched, which ends the loop and closes the
                        // WatchService.
                        if (!key.reset()) break;
                    }
                }
            } catch (Exception e) {
                logger.warn("Resource pack watcher stopped: {}", e.toString());
            }
        }, "BedrockConnector-ResourcePackWatcher");
        // Daemon status lets the JVM exit while this thread still blocks in take.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returns the pixel width of an entry by decoding the whole image, TGA through readTga and
     * others through ImageIO; -1 means unsupported or unreadable, and every exception becomes -1.
     * Callers check both dimensions, so each texture they test is read and decoded twice, here and
     * in getImageHeight.
     */
    private static int getImageWidth(ZipFile inZip, ZipEntry entry, boolean isTga) {
        try (InputStream is = inZip.getInputStream(entry)) {
            if (isTga) {
                TgaImage tga = readTga(is);
                return tga != null ? tga.width : -1;
            } else {
                BufferedImage img = ImageIO.read(is);
                return img != null ? img.getWidth() : -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same decoding as getImageWidth but returns the height, with -1 for an unsupported,
     * unreadable or failing image.
     */
    private static int getImageHeight(ZipFile inZip, ZipEntry entry, boolean isTga) {
        try (InputStream is = inZip.getInputStream(entry)) {
            if (isTga) {
                TgaImage tga = readTga(is);
                return tga != null ? tga.height : -1;
            } else {
                BufferedImage img = ImageIO.read(is);
                return img != null ? img.getHeight() : -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Decodes an uncompressed 24- or 32-bit TGA and re-encodes it as PNG bytes. Returns null when
     * readTga rejects the header or the data is short, and also on any exception such as a zero
     * width or height, which BufferedImage refuses; callers then write nothing for that entry.
     */
    private static byte[] convertTgaToPngBytes(InputStream is, Logger logger) {
        try {
            TgaImage tga = readTga(is);
            if (tga == null) return null;
            // 32-bit sources keep alpha through TYPE_INT_ARGB; 24-bit ones become TYPE_INT_RGB,
            // which ignores the alpha byte that readTga sets to 255 anyway.
            BufferedImage out = new BufferedImage(tga.width, tga.height, tga.hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            out.setRGB(0, 0, tga.width, tga.height, tga.argb, 0, tga.width);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(out, "png", baos);
            return baos.toByteArray();
        } catch (Exception e) {
            logger.warn("Failed to convert TGA: {}", e.toString());
            return null;
        }
    }

    /**
     * Re-encodes any image ImageIO can read, here only the JPEG entries from copyTextures, as PNG
     * so it can be written under a .png name. ImageIO.read returns null when no reader accepts the
     * data, and that returns null just like a failure.
     */
    private static byte[] convertRasterToPngBytes(InputStream is, Logger logger) {
        try {
            BufferedImage img = ImageIO.read(is);
            if (img == null) return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(img, "png", baos);
            return baos.toByteArray();
        } catch (Exception e) {
            logger.warn("Failed to convert raster image to PNG: {}", e.toString());
            return null;
        }
    }

    /**
     * Reads a TGA from its 18-byte header: ID length at byte 0, color-map type at 1, image type at
     * 2, width and height as little-endian 16-bit values at 12-13 and 14-15, bits per pixel at 16
     * and the descriptor at 17. Pixels follow as blue, green, red and optional alpha bytes and
     * come back as top-down ARGB ints. Returns null for a short header, an unsupported type or
     * short pixel data.
     */
    private static TgaImage readTga(InputStream is) throws IOException {
        byte[] header = is.readNBytes(18);
        if (header.length < 18) return null;
        int idLen = header[0] & 0xFF;
        int colorMapType = header[1] & 0xFF;
        int imageType = header[2] & 0xFF;
        // Little-endian: bytes 0x10 and 0x00 give 16, bytes 0x00 and 0x01 give 256.
        int width = (header[12] & 0xFF) | ((header[13] & 0xFF) << 8);
        int height = (header[14] & 0xFF) | ((header[15] & 0xFF) << 8);
        int bpp = header[16] & 0xFF;
        int desc = header[17] & 0xFF;

        // only uncompressed true-color 24/32 bpp images are supported
        if ((imageType != 2) || (colorMapType != 0) || (bpp != 24 && bpp != 32)) {
            return null;
        }

        // The optional image ID field sits between header and pixels and must be skipped; no color
        // map needs skipping because only color-map type 0 gets this far.
        if (idLen > 0) {
            is.readNBytes(idLen);
        }

        int bytesPerPixel = bpp / 8;
        // Example: a 16x32 image at 32 bpp needs 16*32*4 = 2048 bytes; fewer bytes in the stream
        // return null rather than a partly filled image.
        int imageSize = width * height * bytesPerPixel;
        byte[] data = is.readNBytes(imageSize);
        if (data.length < imageSize) return null;

        // Bit 0x20 of the descriptor marks top-left origin; without it stored row 0 is the bottom
        // row, so for a height of 4 the first stored row lands in output row 3.
        boolean flipVert = (desc & 0x20) == 0; // if top-left bit not set, image is bottom-up
        int[] argb = new int[width * height];
        int idx = 0;
        for (int y = 0; y < height; y++) {
            int row = flipVert ? (height - 1 - y) : y;
            for (int x = 0; x < width; x++) {
                int b = data[idx++] & 0xFF;
                int g = data[idx++] & 0xFF;
                int r = data[idx++] & 0xFF;
                // 24-bit pixels carry no alpha and are made fully opaque.
                int a = bytesPerPixel == 4 ? (data[idx++] & 0xFF) : 255;
                // Packed as alpha, red, green, blue from the high byte down, the layout
                // BufferedImage.setRGB expects.
                argb[row * width + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }

        TgaImage t = new TgaImage();
        t.width = width;
        t.height = height;
        t.hasAlpha = bytesPerPixel == 4;
        t.argb = argb;
        return t;
    }

    /**
     * Decoded TGA result: argb holds width*height pixels row by row from the top, and hasAlpha
     * records whether the source had 32 bits per pixel.
     */
    @Environment(EnvType.CLIENT)
    private static class TgaImage {
        int width;
        int height;
        boolean hasAlpha;
        int[] argb;
    }

    /**
     * Copies sounds and builds assets/minecraft/sounds.json. Every .ogg under a root sounds/
     * folder, matched case-insensitively, is copied to assets/minecraft/sounds/ keeping its
     * relative path and case. The Bedrock sound_definitions.json is then turned into Java events,
     * each with replace set to true and sound names stripped of the sounds/ prefix and .ogg
     * suffix. If no definition produced ui.button.click, the first click.ogg found is used for
     * that event.
     */
    private static void copySounds(ZipFile inZip, ZipOutputStream out, Logger logger, Set<String> writtenPaths) throws IOException {
        Enumeration<? extends ZipEntry> entries = inZip.entries();
        ZipEntry soundDefsEntry = null;
        String clickCandidate = null;
        JsonObject outSoundsAll = new JsonObject();
        boolean hasUiClickEvent = false;
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            if (e.isDirectory()) continue;

            String name = normalize(e.getName());
            String lower = name.toLowerCase();

            // Accepted at the root or directly in sounds/; when both exist, the one later in entry
            // order is used.
            if (lower.equals("sounds/sound_definitions.json") || lower.equals("sound_definitions.json")) {
                soundDefsEntry = e;
            }

            if (!lower.startsWith("sounds/")) continue;
            if (!lower.endsWith(".ogg")) continue;

            // Cut from the original name so case is kept; the lowercase prefix tested above has
            // the same length, so the cut is exact. Example: "Sounds/Random/Click.ogg" gives
            // "Random/Click.ogg".
            String rel = name.substring("sounds/".length()); // e.g., random/explode.ogg, step/grass1.ogg, random/click.ogg
            String relLower = rel.toLowerCase();
            // Any file whose name ends in click.ogg qualifies; the first in entry order is kept,
            // stored without extension, for example "random/click".
            if ((relLower.endsWith("click.ogg") || relLower.contains("/click.ogg")) && clickCandidate == null) {
                clickCandidate = normalize(stripExtension(rel));
            }
            String outPath = "assets/minecraft/sounds/" + rel;
            // Two entries that differ only in the case of the "sounds/" folder map to the same
            // output path, and only the first is copied.
            if (registerAndCheck(writtenPaths, outPath)) writeZipEntry(out, outPath, inZip, e);
        }

        if (soundDefsEntry != null) {
            try (InputStream is = inZip.getInputStream(soundDefsEntry)) {
                // A parse error, or a root that is not an object, jumps to the catch below; copied
                // files stay, and the click fallback can still run.
                JsonObject root = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject defs = null;
                // Only a root object holding a "sound_definitions" object is read; any other
                // layout yields no events from this file.
                if (root.has("sound_definitions") && root.get("sound_definitions").isJsonObject()) {
                    defs = root.getAsJsonObject("sound_definitions");
                }
                if (defs != null) {
                    for (String key : defs.keySet()) {
                        // Each definition must be an object and its "sounds" an array; otherwise
                        // Gson throws a ClassCastException, which ends the definitions step in the
                        // catch while keeping events added so far.
                        JsonObject def = defs.getAsJsonObject(key);
                        if (def == null) continue;
                        if (!def.has("sounds")) continue;

                        JsonArray arr = def.getAsJsonArray("sounds");
                        JsonArray javaSounds = new JsonArray();
                        // An entry is either a plain string or an object whose "name" is used; any
                        // other fields of an object entry are dropped.
                        for (JsonElement el : arr) {
                            String sname = null;
                            if (el.isJsonPrimitive()) {
                                sname = el.getAsString();
                            } else if (el.isJsonObject()) {
                                JsonObject so = el.getAsJsonObject();
                                if (so.has("name")) sname = so.get("name").getAsString();
                            }
                            if (sname == null) continue;
                            // Example: "sounds/random/explode.ogg" becomes "random/explode", the
                            // form resolved under assets/minecraft/sounds; names already without
                            // prefix or extension pass unchanged.
                            sname = normalize(sname);
                            if (sname.startsWith("sounds/")) sname = sname.substring("sounds/".length());
                            if (sname.endsWith(".ogg")) sname = sname.substring(0, sname.length() - 4);
                            javaSounds.add(sname);
                        }

                        if (javaSounds.size() > 0) {
                            JsonObject ev = new JsonObject();
                            // With replace set, the event uses only these sounds instead of adding
                            // them to the built-in ones. The Bedrock event name is used unchanged
                            // as the key.
                            ev.addProperty("replace", true);
                            ev.add("sounds", javaSounds);
                            outSoundsAll.add(key, ev);
                            if ("ui.button.click".equals(key)) {
                                hasUiClickEvent = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.warn("Unable to convert Bedrock sound_definitions.json: {}", ex.toString());
            }
        }

        // The fallback only fills ui.button.click when no definition produced it, so an explicit
        // mapping always wins over the guessed file.
        if (!hasUiClickEvent && clickCandidate != null) {
            JsonObject ev = new JsonObject();
            ev.addProperty("replace", true);
            JsonArray arr = new JsonArray();
            arr.add(clickCandidate);
            ev.add("sounds", arr);
            outSoundsAll.add("ui.button.click", ev);
        }

        // sounds.json is left out entirely when no event was produced.
        if (outSoundsAll.size() > 0) {
            writeStringEntry(out, "assets/minecraft/sounds.json", GSON.toJson(outSoundsAll));
        }
    }

    /**
     * Collects the lowercased, normalized paths listed in every textures_list.json, at the root or
     * in any folder, into one set. A file that fails to parse or is not an array is skipped
     * silently. The log line fills its first placeholder with the constant 1 and its second with
     * the size of the combined set.
     */
    private static Set<String> readTexturesList(ZipFile inZip, Logger logger) {
        Set<String> s = new HashSet<>();
        try {
            Enumeration<? extends ZipEntry> entries = inZip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (e.isDirectory()) continue;
                String n = normalize(e.getName()).toLowerCase();
                if (!(n.endsWith("/textures_list.json") || n.equals("textures_list.json"))) continue;
                try (InputStream is = inZip.getInputStream(e)) {
                    JsonArray arr = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonArray();
                    for (JsonElement el : arr) {
                        if (el.isJsonPrimitive()) s.add(normalize(el.getAsString()).toLowerCase());
                    }
                } catch (Exception ignored) {}
            }
            if (!s.isEmpty()) logger.info("Found {} textures_list.json entries aggregated: {} items", 1, s.size());
        } catch (Exception ignored) {}
        return s;
    }

    /**
     * Second texture pass driven by one terrain_texture.json (isBlock true) or item_texture.json.
     * For each texture_data key it resolves the listed texture paths to entries and writes the
     * image into block/ or item/ under the mapped key name rather than the file name, converting
     * TGA to PNG. writtenPaths is shared with the path-based scan that runs first, so a target
     * already written there is left alone. Any exception abandons the rest of this file with a
     * debug log, keeping what was written.
     */
    private static void copyFromTextureJson(ZipFile inZip, ZipOutputStream out, Logger logger, Set<String> writtenPaths, Map<String, Integer> animHints, String jsonPath, boolean isBlock) throws IOException {
        try {
            ZipEntry e = inZip.getEntry(jsonPath);
            if (e == null || e.isDirectory()) return;
            try (InputStream is = inZip.getInputStream(e)) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject texData = null;
                // texture_data may sit at the root or inside a "textures" object.
                if (root.has("texture_data") && root.get("texture_data").isJsonObject()) {
                    texData = root.getAsJsonObject("texture_data");
                } else if (root.has("textures") && root.get("textures").isJsonObject()) {
                    JsonObject texturesObj = root.getAsJsonObject("textures");
                    if (texturesObj.has("texture_data") && texturesObj.get("texture_data").isJsonObject()) {
                        texData = texturesObj.getAsJsonObject("texture_data");
                    }
                }
                if (texData == null) return;
                for (String key : texData.keySet()) {
                    // A definition that is not an object makes Gson throw, which ends the pass
                    // over this file in the outer catch.
                    JsonObject def = texData.getAsJsonObject(key);
                    if (def == null) continue;
                    List<String> texPaths = new ArrayList<>();
                    if (def.has("textures")) {
                        if (def.get("textures").isJsonPrimitive()) {
                            texPaths.add(normalize(def.get("textures").getAsString()));
                        } else if (def.get("textures").isJsonArray()) {
                            for (JsonElement el2 : def.getAsJsonArray("textures")) {
                                if (el2.isJsonPrimitive()) texPaths.add(normalize(el2.getAsString()));
                            }
                        }
                    }
                    // Keys are mapped like file names: item key "apple_golden" becomes
                    // "golden_apple", block key "planks_oak" becomes "oak_planks".
                    String mappedNameBase = isBlock ? mapBlockName(key.toLowerCase()) : mapItemName(key.toLowerCase());
                    for (String p : texPaths) {
                        // Tried in this order; the first candidate that some entry name ends with
                        // wins, and a bare path only matches an entry name that ends exactly with
                        // it.
                        String[] candidates = new String[]{ p, p + ".png", p + ".tga", p + ".jpg", p + ".jpeg" };
                        ZipEntry src = null;
                        String srcName = null;
                        boolean isTga = false;
                        for (String cand : candidates) {
                            src = findEntryBySuffix(inZip, cand);
                            if (src != null && !src.isDirectory()) {
                                srcName = normalize(src.getName());
                                isTga = srcName.toLowerCase().endsWith(".tga");
                                break;
                            }
                        }
                        // Every path in a textures array targets the same file, so only the first
                        // that resolves is written and later ones find the path taken. A TGA that
                        // fails to convert skips this path but leaves the target registered, so no
                        // later source fills it.
                        if (src != null) {
                            String target = (isBlock ? "assets/minecraft/textures/block/" : "assets/minecraft/textures/item/") + mappedNameBase + ".png";
                            if (isTga) {
                                if (registerAndCheck(writtenPaths, target)) {
                                    try (InputStream tis = inZip.getInputStream(src)) {
                                        byte[] pngBytes = convertTgaToPngBytes(tis, logger);
                                        if (pngBytes == null) continue;
                                        writeZipEntryBytes(out, target, pngBytes);
                                    }
                                }
                            } else {
                                if (registerAndCheck(writtenPaths, target)) writeZipEntry(out, target, inZip, src);
                            }
                            String mcmetaPath = target + ".mcmeta";
                            if (registerAndCheck(writtenPaths, mcmetaPath)) {
                                int width = getImageWidth(inZip, src, isTga);
                                int height = getImageHeight(inZip, src, isTga);
                                // vertical strips of square frames are treated as animations
                                if (!(width > 0 && height > 0 && height >= width * 2 && (height % width) == 0)) {
                                    writtenPaths.remove(normalize(mcmetaPath));
                                    continue;
                                }
                                // Two ticks per frame unless a positive hint exists for the
                                // resolved entry's name.
                                int frameTime = 2;
                                Integer hint = lookupAnimHint(animHints, srcName);
                                if (hint != null && hint > 0) frameTime = hint;

                                JsonObject anim = new JsonObject();
                                JsonObject rootOut = new JsonObject();
                                anim.addProperty("frametime", frameTime);
                                // Frame height equals the width because frames are square.
                                anim.addProperty("height", width);
                                rootOut.add("animation", anim);
                                writeStringEntry(out, mcmetaPath, GSON.toJson(rootOut));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("Ignoring {} mapping pass due to error: {}", jsonPath, ex.toString());
        }
    }

    /**
     * Converts one archive into resourcepacks/<sanitized name>-converted.zip. Work is skipped when
     * the output's modification time is not older than the pack's, or when the file is not a
     * regular file starting with the ZIP signature. Otherwise the output is recreated from scratch
     * and filled in a fixed order: pack.mcmeta, icon, languages, a log of unconvertible files,
     * textures, then sounds.
     */
    private static void convertSingle(Path mcpackPath, Path resourcePacksDir, Logger logger) throws IOException {
        String baseName = stripExtension(mcpackPath.getFileName().toString());
        // Example: "My Pack!.mcpack" gives base "My Pack!", sanitized to "My-Pack-", so the output
        // is "My-Pack--converted.zip".
        String safeName = sanitize(baseName);
        Path outZip = resourcePacksDir.resolve(safeName + "-converted.zip");

        // Throws when the pack vanished between listing and this call; the exception goes to the
        // caller's log.
        long inTime = Files.getLastModifiedTime(mcpackPath).toMillis();
        if (Files.exists(outZip)) {
            long outTime = Files.getLastModifiedTime(outZip).toMillis();
            // Equal times count as up to date.
            if (outTime >= inTime) {
                logger.info("Skipping {} (already converted)", mcpackPath.getFileName());
                return;
            }
        }

        if (Files.isRegularFile(mcpackPath) && isLikelyZip(mcpackPath)) {
            logger.info("Converting Bedrock pack: {} -> {}", mcpackPath.getFileName(), outZip.getFileName());
        } else {
            logger.warn("Skipping {}: not a valid ZIP/MCPACK (missing PK header or unreadable)", mcpackPath.getFileName());
            return;
        }

        // Resources close in reverse order: the ZipOutputStream first, which writes the central
        // directory, then the buffered file stream, then the input archive.
        try (ZipFile inZip = new ZipFile(mcpackPath.toFile());
             OutputStream fos = new BufferedOutputStream(Files.newOutputStream(outZip));
             ZipOutputStream out = new ZipOutputStream(fos)) {

            // The manifest only feeds the description; a missing or broken manifest gives empty
            // metadata and the plain default text.
            PackMeta meta = readBedrockManifest(inZip, logger);
            int packFormat = getCurrentResourcePackFormat();
            String description = buildDescription(meta);

            writeStringEntry(out, "pack.mcmeta", buildPackMcmeta(packFormat, description));
            copyPackIcon(inZip, out);
            // Each step gets a fresh set, so deduplication does not reach across steps; the steps
            // write to distinct file paths, and ensureDirs tolerates the folder entries they
            // share.
            copyTranslations(inZip, out, logger, new HashSet<>());
            logUnsupportedJsons(inZip, logger);
            copyTextures(inZip, out, logger, new HashSet<>());
            copySounds(inZip, out, logger, new HashSet<>());
        } catch (IOException | RuntimeException ex) {
            // A partial output is newer than the pack, and later runs would skip the pack as
            // already converted, so it is removed. An older output that was never opened stays.
            if (Files.exists(outZip) && Files.getLastModifiedTime(outZip).toMillis() >= inTime) Files.delete(outZip);
            // By the time this catch runs the try-with-resources has closed both streams, so the
            // file can be deleted; the exception is rethrown for convertFromDir or the watcher to
            // log.
            throw ex;
        }
    }

    /**
     * Always returns the same pack_format number; it is not read from the running game.
     */
    private static int getCurrentResourcePackFormat() {
        return 46;
    }

    /**
     * Only an entry named exactly "pack_icon.png" at the archive root is used, copied unchanged as
     * pack.png; ZipFile.getEntry matches case, so other spellings or subfolders are not found.
     */
    private static void copyPackIcon(ZipFile inZip, ZipOutputStream out) throws IOException {
        ZipEntry icon = inZip.getEntry("pack_icon.png");
        if (icon != null && !icon.isDirectory()) {
            writeZipEntry(out, "pack.png", inZip, icon);
        }
    }

    /**
     * Merges every .lang and .json file under a root texts/ folder, except anything under a font/
     * folder, into one JSON object per locale, and writes each non-empty one as
     * assets/minecraft/lang/<locale>.json. The locale is the file name without extension, hyphens
     * turned into underscores, lowercased: "texts/en_US.lang" gives en_us, "texts/sub/pt-BR.json"
     * gives pt_br. Files of one locale in different folders merge, and a repeated key keeps the
     * value read last in entry order.
     */
    private static void copyTranslations(ZipFile inZip, ZipOutputStream out, Logger logger, Set<String> writtenPaths) throws IOException {
        Map<String, JsonObject> localeMap = new HashMap<>();
        Enumeration<? extends ZipEntry> entries = inZip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            if (e.isDirectory()) continue;
            String name = normalize(e.getName());
            String lower = name.toLowerCase();
            if (!lower.startsWith("texts/")) continue;
            if (lower.contains("/font/")) continue;

            String rel = name.substring("texts/".length());
            String fileName = filenameOnly(rel);
            String ext = getExtension(fileName).toLowerCase();
            if (!(".lang".equals(ext) || ".json".equals(ext))) continue;

            String localeRaw = stripExtension(fileName);
            if (localeRaw.isEmpty()) continue;
            String locale = localeRaw.replace('-', '_').toLowerCase();

            // The locale object is created before parsing, so a file that yields nothing, such as
            // a languages.json holding an array, leaves an empty locale that the size check at the
            // end drops.
            JsonObject outObj = localeMap.computeIfAbsent(locale, k -> new JsonObject());

            try {
                if (".lang".equals(ext)) {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(inZip.getInputStream(e), StandardCharsets.UTF_8))) {
                        boolean first = true;
                        String line;
                        while ((line = br.readLine()) != null) {
                            // A UTF-8 byte-order mark survives decoding as U+FEFF at the start of
                            // the first line and would otherwise become part of the first key.
                            if (first && !line.isEmpty() && line.charAt(0) == '\uFEFF') {
                                line = line.substring(1);
                            }
                            first = false;
                            line = line.trim();
                            if (line.isEmpty()) continue;
                            // Whole-line comments in three styles are skipped; text after a value
                            // on the same line stays part of the value.
                            if (line.startsWith("#") || line.startsWith("//") || line.startsWith(";")) continue;
                            // '=' is preferred and ':' is only used when a line has no '='.
                            // Example: "a.b=x:y" gives key "a.b" and value "x:y", and "a:b" gives
                            // key "a" and value "b"; a separator at position 0 means an empty key,
                            // and the line is dropped.
                            int sep = line.indexOf('=');
                            if (sep < 0) sep = line.indexOf(':');
                            if (sep <= 0) continue;
                            String key = line.substring(0, sep).trim();
                            String val = line.substring(sep + 1).trim();
                            if (!key.isEmpty()) outObj.addProperty(key, val);
                        }
                    }
                } else {
                    try (InputStream is = inZip.getInputStream(e)) {
                        JsonElement el = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                        if (el != null && el.isJsonObject()) {
                            JsonObject obj = el.getAsJsonObject();
                            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                                // Strings, numbers and booleans are kept as they are; nested
                                // objects or arrays are stored as their JSON text, and a JSON null
                                // becomes the text "null".
                                if (entry.getValue().isJsonPrimitive()) {
                                    outObj.add(entry.getKey(), entry.getValue());
                                } else {
                                    outObj.addProperty(entry.getKey(), entry.getValue().toString());
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.debug("Skipping texts file {}: {}", name, ex.toString());
            }
        }

        // Locales with no keys are skipped; output order follows the HashMap and carries no
        // meaning.
        for (Map.Entry<String, JsonObject> ent : localeMap.entrySet()) {
            if (ent.getValue().size() == 0) continue;
            String outPath = "assets/minecraft/lang/" + ent.getKey() + ".json";
            if (registerAndCheck(writtenPaths, outPath)) {
                writeStringEntry(out, outPath, GSON.toJson(ent.getValue()));
            }
        }
    }

    /**
     * Only logs, at info level, files with no Java counterpart: biomes_client.json and blocks.json
     * in any folder, and .json files under a root particles/ folder. Output is not affected, and
     * any exception ends the scan quietly.
     */
    private static void logUnsupportedJsons(ZipFile inZip, Logger logger) {
        try {
            Enumeration<? extends ZipEntry> entries = inZip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (e.isDirectory()) continue;
                String n = normalize(e.getName()).toLowerCase();
                if (n.equals("biomes_client.json") || n.endsWith("/biomes_client.json")) {
                    logger.info("Found Bedrock biomes_client.json (not convertible to Java). Skipping.");
                } else if (n.equals("blocks.json") || n.endsWith("/blocks.json")) {
                    logger.info("Found Bedrock blocks.json (not convertible to Java). Skipping.");
                } else if (n.startsWith("particles/") && n.endsWith(".json")) {
                    logger.info("Found Bedrock particle definition {} (not convertible to Java). Skipping.", e.getName());
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Writes texture images and their metadata in three scans. A pre-scan notes which plain potion
     * bottle images exist and which entity chest paths the pack supplies. The main scan maps each
     * image under textures/, font/, ui/, texts/ or assets/ to a Java path, converts TGA and JPEG
     * to PNG, copies PNG unchanged, adds alias copies for some GUI, font, chest and glint
     * textures, and writes .mcmeta files for fire and vertical frame strips. The last scan runs
     * copyFromTextureJson per terrain or item texture JSON, which can only fill paths still free.
     */
    private static void copyTextures(ZipFile inZip, ZipOutputStream out, Logger logger, Set<String> writtenPaths) throws IOException {
        Map<String, Integer> animHints = readBedrockAnimationHints(inZip, logger);
        readTexturesList(inZip, logger);
        // PNG bytes of converted TGA and JPEG entries, keyed by normalized source name, so alias
        // copies reuse the converted image instead of copying the original bytes under a .png
        // name.
        Map<String, byte[]> convertedPngCache = new HashMap<>();

        // Set when the pack holds the plain drinkable, splash or lingering bottle in any of the
        // four image formats; used below to keep effect-specific bottles off the same Java file.
        boolean hasDrinkableBase = false;
        boolean hasSplashBase = false;
        boolean hasLingeringBase = false;
        // The same scan collects the paths, without extension, that the pack's own chest entity
        // textures map to, so a block face mapped onto one of them never takes it first.
        Set<String> entityChestTargets = new HashSet<>();
        {
            Enumeration<? extends ZipEntry> scan = inZip.entries();
            while (scan.hasMoreElements()) {
                ZipEntry se = scan.nextElement();
                if (se.isDirectory()) continue;
                String nl = normalize(se.getName()).toLowerCase();
                String sn = normalize(se.getName());
                // The folder prefix is compared with case kept, the extension without. Example:
                // "textures/entity/chest/normal.png" records ".../entity/chest/normal", so a block
                // face such as "textures/blocks/chest_front.png", which maps there too, is skipped
                // in favor of the pack's own file.
                if (sn.startsWith("textures/entity/chest/") && (nl.endsWith(".png") || nl.endsWith(".tga") || nl.endsWith(".jpg") || nl.endsWith(".jpeg"))) {
                    entityChestTargets.add(stripExtension(mapBedrockPathToJava(sn)));
                }
                // Requires a folder before the file name, so bottles at the archive root are not
                // counted.
                if ((nl.endsWith(".png") || nl.endsWith(".tga") || nl.endsWith(".jpg") || nl.endsWith(".jpeg")) && nl.contains("/potion_bottle_")) {
                    if (nl.endsWith("potion_bottle_drinkable.png") || nl.endsWith("potion_bottle_drinkable.tga") || nl.endsWith("potion_bottle_drinkable.jpg") || nl.endsWith("potion_bottle_drinkable.jpeg")) {
                        hasDrinkableBase = true;
                    }
                    if (nl.endsWith("potion_bottle_splash.png") || nl.endsWith("potion_bottle_splash.tga") || nl.endsWith("potion_bottle_splash.jpg") || nl.endsWith("potion_bottle_splash.jpeg")) {
                        hasSplashBase = true;
                    }
                    if (nl.endsWith("potion_bottle_lingering.png") || nl.endsWith("potion_bottle_lingering.tga") || nl.endsWith("potion_bottle_lingering.jpg") || nl.endsWith("potion_bottle_lingering.jpeg")) {
                        hasLingeringBase = true;
                    }
                }
            }
        }

        Enumeration<? extends ZipEntry> entries = inZip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            if (e.isDirectory()) continue;

            String name = normalize(e.getName());
            String nameLower = name.toLowerCase();
            // Root folders are compared case-sensitively; entries under assets/ keep their path
            // unchanged.
            if (!(name.startsWith("textures/") || name.startsWith("font/") || name.startsWith("ui/") || name.startsWith("texts/") || name.startsWith("assets/"))) continue;

            boolean isTga = nameLower.endsWith(".tga");
            boolean isJpeg = nameLower.endsWith(".jpg") || nameLower.endsWith(".jpeg");
            // Only PNG, TGA and JPEG images are handled; other files under these folders are
            // ignored.
            if (!(isTga || nameLower.endsWith(".png") || isJpeg)) continue;

            String mapped;
            if (name.startsWith("textures/")) {
                mapped = mapBedrockPathToJava(name);
            } else if (name.startsWith("font/")) {
                mapped = mapFontPathToJava(name);
            } else if (name.startsWith("ui/")) {
                mapped = mapUiPathToJava(name);
            } else if (name.startsWith("texts/")) {
                mapped = mapTextsPathToJava(name);
            } else {
                mapped = normalize(name);
            }
            // mapped is null only for ui images that are neither crosshair nor hotbar, and for
            // texts images outside <locale>/font/. Those from root ui/ or texts/ are logged and
            // skipped, while a textures/ui/ file is placed by folder, e.g. "textures/ui/panel.png"
            // becomes "assets/minecraft/textures/ui/panel.png".
            if (mapped == null) {
                if (!name.startsWith("textures/")) {
                    logger.warn("Skipping non-texture asset not mapped: {}", name);
                    continue;
                }
                String rel = name.substring("textures/".length());
                if (rel.startsWith("blocks/")) {
                    mapped = "assets/minecraft/textures/block/" + rel.substring("blocks/".length());
                } else if (rel.startsWith("items/")) {
                    mapped = "assets/minecraft/textures/item/" + rel.substring("items/".length());
                } else {
                    mapped = "assets/minecraft/textures/" + rel;
                }
            }

            // prefer the plain base bottle textures over effect-specific variants
            String baseLower = stripExtension(filenameOnly(nameLower));
            // compared as the PNG that gets written, so TGA and JPEG variants are dropped too
            String mappedLower = stripExtension(mapped.toLowerCase()) + ".png";
            // Example: with potion_bottle_drinkable.png and potion_bottle_heal.png both present,
            // the heal bottle, which also maps to item/potion.png, is skipped whichever comes
            // first, so the plain bottle owns that file. Without a plain bottle, the first variant
            // in entry order takes it.
            if (baseLower.startsWith("potion_bottle_")) {
                boolean skip = false;
                if (mappedLower.endsWith("/textures/item/potion.png")) {
                    skip = hasDrinkableBase && !baseLower.equals("potion_bottle_drinkable");
                } else if (mappedLower.endsWith("/textures/item/splash_potion.png")) {
                    skip = hasSplashBase && !baseLower.equals("potion_bottle_splash");
                } else if (mappedLower.endsWith("/textures/item/lingering_potion.png")) {
                    skip = hasLingeringBase && !baseLower.equals("potion_bottle_lingering");
                }
                if (skip) continue;
            }
            // Block textures mapped onto a chest entity file the pack already provides are
            // dropped, using the set from the pre-scan.
            if (name.startsWith("textures/blocks/") && entityChestTargets.contains(stripExtension(mapped))) continue;

            // Example: a mapped ".../block/stone.tga" is written as ".../block/stone.png". The
            // path is registered before conversion, so a failed conversion keeps it taken, and the
            // continue skips this entry's aliases and metadata.
            if (isTga || isJpeg) {
                String pngOut = mapped;
                if (!pngOut.toLowerCase().endsWith(".png")) {
                    int dot = pngOut.lastIndexOf('.');
                    if (dot >= 0) {
                        pngOut = pngOut.substring(0, dot) + ".png";
                    } else {
                        pngOut = pngOut + ".png";
                    }
                }
                if (registerAndCheck(writtenPaths, pngOut)) {
                    try (InputStream is = inZip.getInputStream(e)) {
                        byte[] pngBytes = isTga ? convertTgaToPngBytes(is, logger) : convertRasterToPngBytes(is, logger);
                        if (pngBytes == null) continue;
                        writeZipEntryBytes(out, pngOut, pngBytes);
                        convertedPngCache.put(normalize(e.getName()), pngBytes);
                        // mapped switches to the .png name only when this entry wrote it; if the
                        // path was already taken, mapped keeps the source extension.
                        mapped = pngOut;
                    }
                }
            } else {
                // PNGs are copied byte for byte, with no decode or re-encode.
                if (registerAndCheck(writtenPaths, mapped)) {
                    writeZipEntry(out, mapped, inZip, e);
                }
            }

            // Alias copies: converted images reuse the cached PNG bytes, plain PNGs are copied
            // again from the source entry through safeWrite. Aliases are first-come as well, so a
            // path already written by an earlier entry is left alone.
            String lowerMapped = mapped.toLowerCase();
            if (lowerMapped.endsWith(".png")) {
                byte[] aliasBytes = (isTga || isJpeg) ? convertedPngCache.get(normalize(e.getName())) : null;
                // Example: a crosshair mapped to ".../gui/sprites/crosshair/crosshair.png" is also
                // written as gui/sprites/crosshair.png and gui/crosshair.png.
                if (lowerMapped.contains("/gui/sprites/crosshair/crosshair")) {
                    String ext = getExtension(mapped);
                    String p1 = "assets/minecraft/textures/gui/sprites/crosshair" + ext;
                    String p2 = "assets/minecraft/textures/gui/crosshair" + ext;
                    if (aliasBytes != null) {
                        if (registerAndCheck(writtenPaths, p1)) writeZipEntryBytes(out, p1, aliasBytes);
                        if (registerAndCheck(writtenPaths, p2)) writeZipEntryBytes(out, p2, aliasBytes);
                    } else {
                        safeWrite(out, p1, inZip, e, writtenPaths);
                        safeWrite(out, p2, inZip, e, writtenPaths);
                    }
                } else if (lowerMapped.contains("/gui/sprites/hotbar/hotbar")) {
                    String ext = getExtension(mapped);
                    String p1 = "assets/minecraft/textures/gui/sprites/hotbar" + ext;
                    String p2 = "assets/minecraft/textures/gui/hotbar" + ext;
                    if (aliasBytes != null) {
                        if (registerAndCheck(writtenPaths, p1)) writeZipEntryBytes(out, p1, aliasBytes);
                        if (registerAndCheck(writtenPaths, p2)) writeZipEntryBytes(out, p2, aliasBytes);
                    } else {
                        safeWrite(out, p1, inZip, e, writtenPaths);
                        safeWrite(out, p2, inZip, e, writtenPaths);
                    }
                } else if (lowerMapped.endsWith("/gui/icons.png")) {
                    String p = "assets/minecraft/textures/gui/sprites/hud/icons.png";
                    if (aliasBytes != null) {
                        if (registerAndCheck(writtenPaths, p)) writeZipEntryBytes(out, p, aliasBytes);
                    } else {
                        safeWrite(out, p, inZip, e, writtenPaths);
                    }
                } else if (lowerMapped.endsWith("/gui/gui.png")) {
                    String p = "assets/minecraft/textures/gui/sprites/hotbar/hotbar.png";
                    if (aliasBytes != null) {
                        if (registerAndCheck(writtenPaths, p)) writeZipEntryBytes(out, p, aliasBytes);
                    } else {
                        safeWrite(out, p, inZip, e, writtenPaths);
                    }
                } else if (lowerMapped.endsWith("/gui/gui2.png")) {
                    String p = "assets/minecraft/textures/gui/sprites/hotbar/hotbar.png";
                    if (aliasBytes != null) {
                        if (registerAndCheck(writtenPaths, p)) writeZipEntryBytes(out, p, aliasBytes);
                    } else {
                        safeWrite(out, p, inZip, e, writtenPaths);
                    }
                } else if (lowerMapped.endsWith("/textures/font/default.png")) {
                    String p = "assets/minecraft/textures/font/ascii.png";
                    if (aliasBytes != null) {
                        if (registerAndCheck(writtenPaths, p)) writeZipEntryBytes(out, p, aliasBytes);
                    } else {
                        safeWrite(out, p, inZip, e, writtenPaths);
                    }
                } else if (lowerMapped.contains("/textures/entity/chest/")) {
                    boolean isEnder = lowerMapped.endsWith("/entity/chest/ender.png");
                    if (!isEnder) {
                        if (baseLower.contains("double") || baseLower.contains("large")) {
                            String extOut = getExtension(mapped);
                            String var = "normal";
                            if (lowerMapped.contains("/entity/chest/trapped")) var = "trapped";
                            else if (lowerMapped.contains("/entity/chest/christmas")) var = "christmas";
                            boolean wroteLeft = lowerMapped.endsWith("/entity/chest/" + var + "_left.png");
                            boolean wroteRight = lowerMapped.endsWith("/entity/chest/" + var + "_right.png");
                            String leftPath = "assets/minecraft/textures/entity/chest/" + var + "_left" + extOut;
                            String rightPath = "assets/minecraft/textures/entity/chest/" + var + "_right" + extOut;
                            if (!wroteLeft) {
                                if (aliasBytes != null) {
                                    if (registerAndCheck(writtenPaths, leftPath)) writeZipEntryBytes(out, leftPath, aliasBytes);
                                } else {
                                    safeWrite(out, leftPath, inZip, e, writtenPaths);
                                }
                            }
                            if (!wroteRight) {
                                if (aliasBytes != null) {
                                    if (registerAndCheck(writtenPaths, rightPath)) writeZipEntryBytes(out, rightPath, aliasBytes);
                                } else {
                                    safeWrite(out, rightPath, inZip, e, writtenPaths);
                                }
                            }
                        }
                    }
                }
            }

            // The glint texture mapped to misc/enchanted_glint_item.png is also written as
            // enchanted_glint_entity.png.
            if (lowerMapped.endsWith("/misc/enchanted_glint_item.png")) {
                String p = "assets/minecraft/textures/misc/enchanted_glint_entity.png";
                byte[] aliasBytes = (isTga || isJpeg) ? convertedPngCache.get(normalize(e.getName())) : null;
                if (aliasBytes != null) {
                    if (registerAndCheck(writtenPaths, p)) writeZipEntryBytes(out, p, aliasBytes);
                } else {
                    safeWrite(out, p, inZip, e, writtenPaths);
                }
            }

            // The two fire frames always get an animation mcmeta with two ticks per frame and a
            // frame height equal to the image width, or 16 when the width cannot be read; no strip
            // check is made. The path is registered here, so the block metadata step below finds
            // it taken and writes nothing more.
            if (lowerMapped.endsWith("/block/fire_0.png") || lowerMapped.endsWith("/block/fire_1.png")) {
                String mcmetaPath = mapped + ".mcmeta";
                if (registerAndCheck(writtenPaths, mcmetaPath)) {
                    int width = 16;
                    try {
                        int w = getImageWidth(inZip, e, isTga);
                        if (w > 0) width = w;
                    } catch (Exception ignored) {}
                    JsonObject anim = new JsonObject();
                    JsonObject root = new JsonObject();
                    anim.addProperty("frametime", 2);
                    anim.addProperty("height", width);
                    root.add("animation", anim);
                    writeStringEntry(out, mcmetaPath, GSON.toJson(root));
                }
            }

            // TGA sources are left out here; JPEG and PNG sources under block/ or item/ get an
            // mcmeta only when the image is a vertical strip of square frames, with the same
            // unregister-on-reject rule as in copyFromTextureJson.
            if (!isTga && (lowerMapped.contains("/textures/block/") || lowerMapped.contains("/textures/item/"))) {
                String mcmetaPath = mapped + ".mcmeta";
                if (registerAndCheck(writtenPaths, mcmetaPath)) {
                    int width = getImageWidth(inZip, e, false);
                    int height = getImageHeight(inZip, e, false);
                    if (!(width > 0 && height > 0 && height >= width * 2 && (height % width) == 0)) {
                        writtenPaths.remove(normalize(mcmetaPath));
                        continue;
                    }
                    int frameTime = 2;
                    // The hint is looked up by source entry name, so Bedrock JSON paths like
                    // "textures/blocks/lava" match it.
                    Integer hint = lookupAnimHint(animHints, name);
                    if (hint != null && hint > 0) {
                        frameTime = hint;
                    }
                    JsonObject anim = new JsonObject();
                    JsonObject root = new JsonObject();
                    anim.addProperty("frametime", frameTime);
                    anim.addProperty("height", width);
                    root.add("animation", anim);
                    writeStringEntry(out, mcmetaPath, GSON.toJson(root));
                }
            }
        }

        {
            // Runs after the path-based scan, so texture JSON mappings only fill target names that
            // no image file claimed by path.
            Enumeration<? extends ZipEntry> all = inZip.entries();
            while (all.hasMoreElements()) {
                ZipEntry ze = all.nextElement();
                if (ze.isDirectory()) continue;
                String n = normalize(ze.getName()).toLowerCase();
                if (n.endsWith("/terrain_texture.json") || n.equals("terrain_texture.json")) {
                    copyFromTextureJson(inZip, out, logger, writtenPaths, animHints, ze.getName(), true);
                } else if (n.endsWith("/item_texture.json") || n.equals("item_texture.json")) {
                    copyFromTextureJson(inZip, out, logger, writtenPaths, animHints, ze.getName(), false);
                }
            }
        }
    }

    /**
     * Builds a map from lowercased texture paths to frame times out of every terrain_texture.json,
     * item_texture.json and flipbook_textures.json, at the root or in any folder. putAnimHint
     * keeps the first value for a path, so the file first in entry order wins when several mention
     * it.
     */
    private static Map<String, Integer> readBedrockAnimationHints(ZipFile inZip, Logger logger) {
        Map<String, Integer> hints = new HashMap<>();
        Enumeration<? extends ZipEntry> entries = inZip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            if (e.isDirectory()) continue;
            String n = normalize(e.getName()).toLowerCase();
            if (n.endsWith("/terrain_texture.json") || n.equals("terrain_texture.json")) {
                readAnimFromJson(inZip, logger, e.getName(), hints);
            } else if (n.endsWith("/item_texture.json") || n.equals("item_texture.json")) {
                readAnimFromJson(inZip, logger, e.getName(), hints);
            } else if (n.endsWith("/flipbook_textures.json") || n.equals("flipbook_textures.json")) {
                readFlipbookHints(inZip, logger, e.getName(), hints);
            }
        }
        return hints;
    }

    /**
     * Reads one texture JSON: for each texture_data definition with an "animation" or "animated"
     * object, takes "frametime", falling back to "frame_time", and uses 2 when neither gives a
     * positive integer. Each texture path of that definition is registered lowercased. Example:
     * "textures/blocks/Lava" with frame_time 3 stores "textures/blocks/lava.png" and
     * "textures/blocks/lava.tga", both 3. An error keeps hints from earlier definitions and is
     * logged at debug.
     */
    private static void readAnimFromJson(ZipFile inZip, Logger logger, String path, Map<String, Integer> hints) {
        try {
            ZipEntry e = inZip.getEntry(path);
            if (e == null || e.isDirectory()) return;
            try (InputStream is = inZip.getInputStream(e)) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject texData = null;
                if (root.has("texture_data") && root.get("texture_data").isJsonObject()) {
                    texData = root.getAsJsonObject("texture_data");
                } else if (root.has("textures") && root.get("textures").isJsonObject()) {
                    JsonObject texturesObj = root.getAsJsonObject("textures");
                    if (texturesObj.has("texture_data") && texturesObj.get("texture_data").isJsonObject()) {
                        texData = texturesObj.getAsJsonObject("texture_data");
                    }
                }
                if (texData == null) return;
                for (String key : texData.keySet()) {
                    JsonObject def = texData.getAsJsonObject(key);
                    if (def == null) continue;
                    JsonObject anim = null;
                    // Either key name is accepted for the animation object; a definition without
                    // one adds no hint.
                    if (def.has("animation") && def.get("animation").isJsonObject()) {
                        anim = def.getAsJsonObject("animation");
                    } else if (def.has("animated") && def.get("animated").isJsonObject()) {
                        anim = def.getAsJsonObject("animated");
                    }
                    if (anim == null) continue;
                    int frameTime = -1;
                    if (anim.has("frametime")) frameTime = safeInt(anim.get("frametime"), -1);
                    if (frameTime <= 0 && anim.has("frame_time")) frameTime = safeInt(anim.get("frame_time"), -1);
                    if (frameTime <= 0) frameTime = 2;

                    List<String> texPaths = new ArrayList<>();
                    if (def.has("textures")) {
                        if (def.get("textures").isJsonPrimitive()) {
                            String p = normalize(def.get("textures").getAsString());
                            texPaths.add(p);
                        } else if (def.get("textures").isJsonArray()) {
                            for (JsonElement el : def.getAsJsonArray("textures")) {
                                if (el.isJsonPrimitive()) texPaths.add(normalize(el.getAsString()));
                            }
                        }
                    }
                    // Paths with an image extension are stored once as written; others get .png
                    // and .tga variants because the entry's real format is not known here.
                    for (String p : texPaths) {
                        String lower = p.toLowerCase();
                        if (lower.endsWith(".png") || lower.endsWith(".tga") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
                            putAnimHint(hints, lower, frameTime);
                        } else {
                            putAnimHint(hints, lower + ".png", frameTime);
                            putAnimHint(hints, lower + ".tga", frameTime);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("Ignoring animation json {}: {}", path, ex.toString());
        }
    }

    /**
     * First writer wins through putIfAbsent; the key is normalized here, and callers pass it
     * already lowercased, matching how lookupAnimHint builds its keys.
     */
    private static void putAnimHint(Map<String, Integer> hints, String key, int frameTime) {
        hints.putIfAbsent(normalize(key), frameTime);
    }

    /**
     * Returns the element as an int, or def when Gson cannot read it as one, such as an object or
     * a non-numeric string; a numeric string like "5" still gives 5.
     */
    private static int safeInt(JsonElement el, int def) {
        try {
            return el.getAsInt();
        } catch (Exception ignore) {
            return def;
        }
    }

    /**
     * Expects a root object holding a "flipbook_textures" array of objects with "texture" and
     * optional "ticks_per_frame", defaulting to 2. Each texture is registered with .png and with
     * .tga appended; a root of another shape ends in the catch and adds nothing.
     */
    private static void readFlipbookHints(ZipFile inZip, Logger logger, String path, Map<String, Integer> hints) {
        try {
            ZipEntry e = inZip.getEntry(path);
            if (e == null || e.isDirectory()) return;
            try (InputStream is = inZip.getInputStream(e)) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonObject();
                if (!root.has("flipbook_textures") || !root.get("flipbook_textures").isJsonArray()) return;
                for (JsonElement el : root.getAsJsonArray("flipbook_textures")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject obj = el.getAsJsonObject();
                    if (!obj.has("texture")) continue;
                    String tex = normalize(obj.get("texture").getAsString());
                    int tpf = 2;
                    // Values of zero or below are stored as given; lookups only apply hints above
                    // zero, so such a value falls back to 2 ticks at use.
                    if (obj.has("ticks_per_frame")) tpf = safeInt(obj.get("ticks_per_frame"), 2);
                    String base = tex.toLowerCase();
                    putAnimHint(hints, base + ".png", tpf);
                    putAnimHint(hints, base + ".tga", tpf);
                }
            }
        } catch (Exception ex) {
            logger.debug("Ignoring flipbook json {}: {}", path, ex.toString());
        }
    }

    /**
     * Maps a path starting with "textures/" to its Java location by the first folder after it,
     * keeping the source extension; copyTextures rewrites TGA and JPEG extensions afterwards. Many
     * branches lowercase the file name and flatten subfolders, while unrecognized folders keep the
     * original relative path and case under assets/minecraft/textures/. It returns null only for
     * textures/ui/ images that are neither crosshair nor hotbar. Folder names are matched
     * case-sensitively.
     */
    private static String mapBedrockPathToJava(String fullPath) {
        String rel = fullPath.substring("textures/".length());
        String ext = getExtension(fullPath);
        if (rel.startsWith("ui/")) {
            String file = rel.substring("ui/".length());
            String fileName = filenameOnly(file).toLowerCase();
            String base = stripExtension(fileName);
            if (base.contains("crosshair")) {
                return "assets/minecraft/textures/gui/sprites/crosshair/crosshair" + ext;
            } else if (base.contains("hotbar")) {
                return "assets/minecraft/textures/gui/sprites/hotbar/hotbar" + ext;
            } else {
                return null;
            }
        }
        // Files in subfolders are flattened: "textures/gui/container/Furnace.png" becomes
        // "assets/minecraft/textures/gui/furnace.png". Several names collapse onto one file, so
        // the first registered source wins.
        if (rel.startsWith("gui/")) {
            String file = rel.substring("gui/".length());
            String fileName = filenameOnly(file).toLowerCase();
            String base = stripExtension(fileName);
            if (base.contains("crosshair")) {
                return "assets/minecraft/textures/gui/sprites/crosshair/crosshair" + ext;
            } else if (base.contains("hotbar") || base.equals("gui") || base.equals("gui2")) {
                return "assets/minecraft/textures/gui/sprites/hotbar/hotbar" + ext;
            } else if (base.equals("icons")) {
                return "assets/minecraft/textures/gui/icons" + ext;
            } else if (base.equals("title") || base.contains("logo")) {
                return "assets/minecraft/textures/gui/title/minecraft" + ext;
            } else {
                return "assets/minecraft/textures/gui/" + fileName;
            }
        }
        // Particle images are flattened the same way into textures/particle/.
        if (rel.startsWith("particles/")) {
            String file = rel.substring("particles/".length());
            String fileName = filenameOnly(file).toLowerCase();
            return "assets/minecraft/textures/particle/" + fileName;
        }
        // Cube faces are recognized by name, e.g.
        // "textures/environment/overworld_cubemap/front.png" becomes
        // gui/title/background/panorama_4.png; faces with unrecognized names keep their relative
        // path.
        if (rel.startsWith("environment/overworld_cubemap/")) {
            String file = rel.substring("environment/overworld_cubemap/".length());
            String faceBase = stripExtension(filenameOnly(file)).toLowerCase();
            int idx = mapPanoramaIndex(faceBase);
            if (idx >= 0) {
                return "assets/minecraft/textures/gui/title/background/panorama_" + idx + ext;
            }
            return "assets/minecraft/textures/" + rel;
        }
        // Grass and foliage color maps are recognized under environment/ as well; other
        // environment files keep their relative path.
        if (rel.startsWith("environment/")) {
            String fileName = filenameOnly(rel).toLowerCase();
            String baseName = stripExtension(fileName);
            if (baseName.equals("grass") || baseName.equals("grass_color") || baseName.equals("grasscolor")) {
                return "assets/minecraft/textures/colormap/grass" + ext;
            }
            if (baseName.equals("foliage") || baseName.equals("leaves_color") || baseName.equals("leavescolor")) {
                return "assets/minecraft/textures/colormap/foliage" + ext;
            }
            return "assets/minecraft/textures/" + rel;
        }
        if (rel.startsWith("colormap/")) {
            String fileName = filenameOnly(rel).toLowerCase();
            String baseName = stripExtension(fileName);
            if (baseName.equals("grass") || baseName.equals("grass_color") || baseName.equals("grasscolor")) {
                return "assets/minecraft/textures/colormap/grass" + ext;
            }
            if (baseName.equals("foliage") || baseName.equals("leaves_color") || baseName.equals("leavescolor")) {
                return "assets/minecraft/textures/colormap/foliage" + ext;
            }
            return "assets/minecraft/textures/colormap/" + fileName;
        }
        // Only glint images are handled here; other misc files fall through to the generic mapping
        // at the end.
        if (rel.startsWith("misc/")) {
            String fileName = filenameOnly(rel).toLowerCase();
            String base = stripExtension(fileName);
            if (base.contains("enchanted_glint") || base.equals("glint") || base.contains("enchant_glint") || base.contains("enchanted_item_glint")) {
                return "assets/minecraft/textures/misc/enchanted_glint_item" + ext;
            }
        }
        // Armor textures from three folder spellings become <material>_layer_1 or _layer_2 files.
        // "_armor_" is removed first, and longer suffixes are tested before "_1" and "_2", so
        // "iron_layer_1" is not read as material "iron_layer". Example: "iron_1" gives
        // iron_layer_1, "chain_2" gives chainmail_layer_2, "gold_1_overlay" gives
        // gold_layer_1_overlay. Only the overlay and bare number forms pass the material through
        // normalizeArmorMaterial.
        if (rel.startsWith("models/armor/") || rel.startsWith("armor/") || rel.startsWith("armour/")) {
            String file = rel.startsWith("models/armor/") ? rel.substring("models/armor/".length())
                    : rel.startsWith("armor/") ? rel.substring("armor/".length())
                    : rel.substring("armour/".length());
            String fileName = filenameOnly(file).toLowerCase();
            String base = stripExtension(fileName);
            base = base.replace("_armor_", "_");
            if (base.endsWith("_layer_1")) {
                String material = base.substring(0, base.length() - "_layer_1".length());
                return "assets/minecraft/textures/models/armor/" + material + "_layer_1" + ext;
            }
            if (base.endsWith("_layer_2")) {
                String material = base.substring(0, base.length() - "_layer_2".length());
                return "assets/minecraft/textures/models/armor/" + material + "_layer_2" + ext;
            }
            if (base.endsWith("_1_overlay")) {
                String material = base.substring(0, base.length() - "_1_overlay".length());
                material = normalizeArmorMaterial(material);
                return "assets/minecraft/textures/models/armor/" + material + "_layer_1_overlay" + ext;
            }
            if (base.endsWith("_2_overlay")) {
                String material = base.substring(0, base.length() - "_2_overlay".length());
                material = normalizeArmorMaterial(material);
                return "assets/minecraft/textures/models/armor/" + material + "_layer_2_overlay" + ext;
            }
            if (base.endsWith("_1")) {
                String material = base.substring(0, base.length() - 2);
                material = normalizeArmorMaterial(material);
                return "assets/minecraft/textures/models/armor/" + material + "_layer_1" + ext;
            }
            if (base.endsWith("_2")) {
                String material = base.substring(0, base.length() - 2);
                material = normalizeArmorMaterial(material);
                return "assets/minecraft/textures/models/armor/" + material + "_layer_2" + ext;
            }
            return "assets/minecraft/textures/models/armor/" + fileName;
        }
        // Items from items/, items-opaque/ or item/ are mapped by lowercased base name through
        // special cases, then mapItemName. Beds: "bed_red" and "red_bed" both give red_bed, while
        // a two-word color like "bed_light_blue" is left to mapItemName.
        if (rel.startsWith("items/") || rel.startsWith("items-opaque/") || rel.startsWith("item/")) {
            String file = rel.startsWith("items/") ? rel.substring("items/".length())
                    : rel.startsWith("items-opaque/") ? rel.substring("items-opaque/".length())
                    : rel.substring("item/".length());
            String base = stripExtension(filenameOnly(file)).toLowerCase();
            if (base.startsWith("bed_") && base.length() > 4) {
                String color = base.substring(4);
                if (!color.contains("_")) {
                    return "assets/minecraft/textures/item/" + color + "_bed" + ext;
                }
            }
            if (base.endsWith("_bed") && base.length() > 4) {
                String color = base.substring(0, base.length() - 4);
                if (!color.contains("_")) {
                    return "assets/minecraft/textures/item/" + color + "_bed" + ext;
                }
            }
            // Every overlay spelling collapses onto potion_overlay; the first registered wins.
            if (base.equals("potion_overlay") || base.equals("potion_bottle_overlay") || base.startsWith("potion_overlay")) {
                return "assets/minecraft/textures/item/potion_overlay" + ext;
            }
            if (base.startsWith("potion_bottle_") && (base.endsWith("_overlay") || base.contains("_overlay_"))) {
                return "assets/minecraft/textures/item/potion_overlay" + ext;
            }
            if (base.equals("potion_bottle_empty")) {
                return "assets/minecraft/textures/item/glass_bottle" + ext;
            }
            if (base.equals("potion_bottle_drinkable")) {
                return "assets/minecraft/textures/item/potion" + ext;
            }
            if (base.equals("potion_bottle_splash")) {
                return "assets/minecraft/textures/item/splash_potion" + ext;
            }
            if (base.equals("potion_bottle_lingering")) {
                return "assets/minecraft/textures/item/lingering_potion" + ext;
            }
            // Any other bottle name goes by what follows "potion_bottle_", and names with no known
            // prefix, e.g. "potion_bottle_heal", become the drinkable potion; copyTextures drops
            // these when a plain base bottle exists.
            if (base.startsWith("potion_bottle_")) {
                String rest = base.substring("potion_bottle_".length());
                if (rest.startsWith("splash_")) {
                    return "assets/minecraft/textures/item/splash_potion" + ext;
                }
                if (rest.startsWith("lingering_")) {
                    return "assets/minecraft/textures/item/lingering_potion" + ext;
                }
                if (rest.startsWith("drinkable_")) {
                    return "assets/minecraft/textures/item/potion" + ext;
                }
                return "assets/minecraft/textures/item/potion" + ext;
            }
            // The idle bow becomes bow; pulling stages keep their Bedrock name.
            if (base.equals("bow_standby")) {
                return "assets/minecraft/textures/item/bow" + ext;
            }
            if (base.startsWith("bow_pulling_")) {
                return "assets/minecraft/textures/item/" + base + ext;
            }
            String mappedName = mapItemName(base);
            return "assets/minecraft/textures/item/" + mappedName + ext;
        }
        // Block textures: fire frames under two spellings, beds as entity bed textures, any name
        // containing "chest" as an entity chest, grass and log faces, then mapBlockName.
        if (rel.startsWith("blocks/")) {
            String file = rel.substring("blocks/".length());
            String base = stripExtension(filenameOnly(file)).toLowerCase();
            if (base.equals("fire_0") || base.equals("fire_layer_0")) {
                return "assets/minecraft/textures/block/fire_0" + ext;
            }
            if (base.equals("fire_1") || base.equals("fire_layer_1")) {
                return "assets/minecraft/textures/block/fire_1" + ext;
            }
            // Example: "bed_red" and "red_bed" both give entity/bed/red; multi-word colors fall
            // through to later rules.
            if (base.startsWith("bed_")) {
                String color = base.substring(4);
                if (!color.contains("_")) {
                    return "assets/minecraft/textures/entity/bed/" + color + ext;
                }
            }
            if (base.endsWith("_bed")) {
                String color = base.substring(0, base.length() - 4);
                if (!color.contains("_")) {
                    return "assets/minecraft/textures/entity/bed/" + color + ext;
                }
            }
            // Any base containing "chest" is treated as a chest: "ender" first, then trapped, then
            // holiday, with left or right taken from the name. Example: "trapped_chest_left" gives
            // entity/chest/trapped_left, "chest_front" gives entity/chest/normal.
            if (base.contains("chest")) {
                if (base.contains("ender")) {
                    return "assets/minecraft/textures/entity/chest/ender" + ext;
                }
                String variant = "normal";
                if (base.contains("trapped") || base.contains("trap")) variant = "trapped";
                else if (base.contains("christmas") || base.contains("xmas") || base.contains("holiday")) variant = "christmas";
                boolean left = base.contains("left");
                boolean right = base.contains("right");
                if (left) return "assets/minecraft/textures/entity/chest/" + variant + "_left" + ext;
                if (right) return "assets/minecraft/textures/entity/chest/" + variant + "_right" + ext;
                return "assets/minecraft/textures/entity/chest/" + variant + ext;
            }
            if (base.equals("grass_side")) {
                return "assets/minecraft/textures/block/grass_block_side" + ext;
            }
            if (base.equals("grass_top")) {
                return "assets/minecraft/textures/block/grass_block_top" + ext;
            }
            // Example: "log_oak_top" gives oak_log_top, "log_big_oak_side" gives big_oak_log;
            // "log_oak" has no face suffix and falls through to mapBlockName, which gives oak_log.
            if (base.startsWith("log_")) {
                String core = base.substring(4);
                if (core.endsWith("_side")) {
                    String wood = core.substring(0, core.length() - 5);
                    return "assets/minecraft/textures/block/" + wood + "_log" + ext;
                }
                if (core.endsWith("_top") || core.endsWith("_bottom")) {
                    String wood = core.substring(0, core.lastIndexOf('_'));
                    return "assets/minecraft/textures/block/" + wood + "_log_top" + ext;
                }
            }
            String mappedName = mapBlockName(base);
            return "assets/minecraft/textures/block/" + mappedName + ext;
        }
        // Double chests that name no side go to the left half; copyTextures then copies the same
        // image to the right half.
        if (rel.startsWith("entity/chest/")) {
            String file = rel.substring("entity/chest/".length());
            String base = stripExtension(filenameOnly(file)).toLowerCase();
            if (base.contains("ender")) {
                return "assets/minecraft/textures/entity/chest/ender" + ext;
            }
            String variant = "normal";
            if (base.contains("trapped") || base.contains("trap")) variant = "trapped";
            else if (base.contains("christmas") || base.contains("xmas") || base.contains("holiday")) variant = "christmas";
            boolean left = base.contains("left");
            boolean right = base.contains("right");
            boolean dbl = base.contains("double") || base.contains("large");
            if (left) {
                return "assets/minecraft/textures/entity/chest/" + variant + "_left" + ext;
            }
            if (right) {
                return "assets/minecraft/textures/entity/chest/" + variant + "_right" + ext;
            }
            if (dbl) {
                return "assets/minecraft/textures/entity/chest/" + variant + "_left" + ext;
            }
            return "assets/minecraft/textures/entity/chest/" + variant + ext;
        }
        if (rel.startsWith("entity/bed/")) {
            return "assets/minecraft/textures/" + rel;
        }
        return "assets/minecraft/textures/" + rel;
    }

    /**
     * Maps a cube face name to a panorama index from 0 to 5, accepting several spellings and
     * compass names; -1 for anything else.
     */
    private static int mapPanoramaIndex(String faceBase) {
        String s = faceBase.toLowerCase();
        if (s.equals("right") || s.equals("px") || s.equals("posx") || s.equals("positive_x")) return 0;
        if (s.equals("left") || s.equals("nx") || s.equals("negx") || s.equals("neg_x") || s.equals("negative_x")) return 1;
        if (s.equals("up") || s.equals("top") || s.equals("py") || s.equals("posy") || s.equals("positive_y")) return 2;
        if (s.equals("down") || s.equals("bottom") || s.equals("ny") || s.equals("negy") || s.equals("neg_y") || s.equals("negative_y")) return 3;
        if (s.equals("front") || s.equals("pz") || s.equals("posz") || s.equals("positive_z")) return 4;
        if (s.equals("back") || s.equals("nz") || s.equals("negz") || s.equals("neg_z") || s.equals("negative_z")) return 5;
        if (s.equals("east")) return 0;
        if (s.equals("west")) return 1;
        if (s.equals("north")) return 4;
        if (s.equals("south")) return 5;
        return -1;
    }

    /**
     * Returns the text from the last dot, dot included, or "" when there is none; the dot is
     * searched in the whole path, so "a.b/c" gives ".b/c".
     */
    private static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        if (dot == -1) return "";
        return path.substring(dot);
    }

    /**
     * Font sheets in the root font/ folder: "default" and "default8" both become font/default,
     * "glyph_E0.png" becomes font/unicode_page_e0.png, and other names keep their lowercased file
     * name. It never returns null.
     */
    private static String mapFontPathToJava(String fullPath) {
        String rel = fullPath.substring("font/".length());
        String fileName = filenameOnly(rel).toLowerCase();
        String base = stripExtension(fileName);
        String ext = getExtension(fileName);
        if (base.equals("default8") || base.equals("default")) {
            return "assets/minecraft/textures/font/default" + ext;
        }
        if (base.startsWith("glyph_")) {
            String page = base.substring("glyph_".length()).toLowerCase();
            return "assets/minecraft/textures/font/unicode_page_" + page + ext;
        }
        return "assets/minecraft/textures/font/" + fileName;
    }

    /**
     * Root ui/ images map only when named like a crosshair or hotbar; otherwise null, which
     * copyTextures logs and skips.
     */
    private static String mapUiPathToJava(String fullPath) {
        String rel = fullPath.substring("ui/".length());
        String fileName = filenameOnly(rel).toLowerCase();
        String base = stripExtension(fileName);
        String ext = getExtension(fileName);
        if (base.contains("crosshair") || base.contains("cross_hair")) {
            return "assets/minecraft/textures/gui/sprites/crosshair/crosshair" + ext;
        } else if (base.contains("hotbar")) {
            return "assets/minecraft/textures/gui/sprites/hotbar/hotbar" + ext;
        }
        return null;
    }

    /**
     * Only images under texts/<locale>/font/ map, with the naming rules of mapFontPathToJava, e.g.
     * "texts/en_US/font/glyph_00.png" becomes font/unicode_page_00.png. A file directly in texts/
     * or outside a font/ folder returns null.
     */
    private static String mapTextsPathToJava(String fullPath) {
        String rel = fullPath.substring("texts/".length());
        int slash = rel.indexOf('/');
        if (slash == -1) return null;
        String afterLocale = rel.substring(slash + 1);
        if (!afterLocale.startsWith("font/")) return null;
        String fileName = filenameOnly(afterLocale.substring("font/".length())).toLowerCase();
        String base = stripExtension(fileName);
        String ext = getExtension(fileName);
        if (base.equals("default8") || base.equals("default")) {
            return "assets/minecraft/textures/font/default" + ext;
        }
        if (base.startsWith("glyph_")) {
            String page = base.substring("glyph_".length()).toLowerCase();
            return "assets/minecraft/textures/font/unicode_page_" + page + ext;
        }
        return "assets/minecraft/textures/font/" + fileName;
    }

    /**
     * Claims the path and copies the source there; an IOException while copying is dropped and the
     * path stays registered.
     */
    private static void safeWrite(ZipOutputStream out, String outPath, ZipFile inZip, ZipEntry source, Set<String> writtenPaths) {
        try {
            if (registerAndCheck(writtenPaths, outPath)) writeZipEntry(out, outPath, inZip, source);
        } catch (IOException ignored) {
        }
    }

    /**
     * The write-once gate: true only the first time a backslash-normalized path is added, so every
     * writer calls it before writing. Case is kept, so "A.png" and "a.png" are distinct.
     */
    private static boolean registerAndCheck(Set<String> writtenPaths, String path) {
        return writtenPaths.add(normalize(path));
    }

    /**
     * Last segment after '/', or the whole string when it has none; backslashes must already be
     * normalized.
     */
    private static String filenameOnly(String path) {
        int idx = path.lastIndexOf('/');
        return idx == -1 ? path : path.substring(idx + 1);
    }

    /**
     * Normalizes and maps a Bedrock item base name: hyphens become underscores, one "item_"
     * prefix, then one "icon_" prefix and one "_item" suffix are removed, then the table, a
     * "wood_" prefix and the tool/material swap are tried in turn; otherwise the normalized name
     * is kept. Example: "item_apple_golden" gives golden_apple and "axe_iron" gives iron_axe.
     */
    private static String mapItemName(String base) {
        String norm = base.replace('-', '_');
        if (norm.startsWith("item_")) norm = norm.substring(5);
        if (norm.startsWith("icon_")) norm = norm.substring(5);
        if (norm.endsWith("_item")) norm = norm.substring(0, norm.length() - 5);
        String mapped = ITEM_NAME_MAP.get(norm);
        if (mapped != null) return mapped;
        if (norm.startsWith("wood_")) {
            return "wooden_" + norm.substring("wood_".length());
        }
        String gen = mapGenericTool(norm);
        if (gen != null) return gen;
        return norm;
    }

    /**
     * Recognizes "<tool>_<material>" or "<material>_<tool>" from the first two
     * underscore-separated parts only and returns "<material>_<tool>" with wood and gold turned
     * into wooden and golden; null when neither order matches. Example: "pickaxe_gold" gives
     * golden_pickaxe, "diamond_hoe" stays diamond_hoe.
     */
    private static String mapGenericTool(String norm) {
        if (!norm.contains("_")) return null;
        String[] parts = norm.split("_");
        if (parts.length < 2) return null;
        String first = parts[0];
        String second = parts[1];
        String tool = null;
        String mat = null;
        if (isToolToken(first) && isMaterialToken(second)) {
            tool = first;
            mat = second;
        } else if (isMaterialToken(first) && isToolToken(second)) {
            tool = second;
            mat = first;
        }
        if (tool == null) return null;
        mat = normalizeItemMaterial(mat);
        return mat + "_" + tool;
    }

    private static boolean isToolToken(String s) {
        return s.equals("sword") || s.equals("pickaxe") || s.equals("axe") || s.equals("shovel") || s.equals("hoe");
    }

    private static boolean isMaterialToken(String s) {
        return s.equals("wood") || s.equals("wooden") || s.equals("stone") || s.equals("iron") || s.equals("gold") || s.equals("golden") || s.equals("diamond") || s.equals("netherite");
    }

    /**
     * Item names use "wooden" and "golden".
     */
    private static String normalizeItemMaterial(String s) {
        if (s.equals("wood")) return "wooden";
        if (s.equals("gold")) return "golden";
        return s;
    }

    /**
     * Armor files use the opposite naming to items: "golden" becomes "gold" and "chain" becomes
     * "chainmail".
     */
    private static String normalizeArmorMaterial(String s) {
        if (s.equals("golden")) return "gold";
        if (s.equals("chain")) return "chainmail";
        return s;
    }

    /**
     * Looks the base name up in the table, then turns "<type>_<wood>", split at the first
     * underscore, into "<wood>_<type>"; anything else is returned unchanged. Example:
     * "door_dark_oak" gives dark_oak_door, since everything after the first underscore is the wood
     * part.
     */
    private static String mapBlockName(String base) {
        String mapped = BLOCK_NAME_MAP.get(base);
        if (mapped != null) return mapped;
        int us = base.indexOf('_');
        if (us > 0 && us < base.length() - 1) {
            String first = base.substring(0, us);
            String second = base.substring(us + 1);
            if (isBlockTypeToken(first) && isWoodSetToken(second)) {
                return second + "_" + first;
            }
        }
        return base;
    }

    private static boolean isBlockTypeToken(String s) {
        return s.equals("planks") || s.equals("log") || s.equals("leaves") || s.equals("wood") || s.equals("door") || s.equals("trapdoor") || s.equals("fence") || s.equals("fence_gate") || s.equals("stairs") || s.equals("slab") || s.equals("button") || s.equals("pressure_plate");
    }

    private static boolean isWoodSetToken(String s) {
        return s.equals("oak") || s.equals("spruce") || s.equals("birch") || s.equals("jungle") || s.equals("acacia") || s.equals("dark_oak") || s.equals("mangrove") || s.equals("cherry") || s.equals("bamboo") || s.equals("crimson") || s.equals("warped");
    }

    /**
     * Identity entries such as "wooden_sword" return at once, before mapItemName tries its
     * heuristics.
     */
    private static Map<String, String> createItemNameMap() {
        Map<String, String> m = new HashMap<>();
        m.put("slimeball", "slime_ball");
        m.put("apple_golden", "golden_apple");
        m.put("apple_golden_enchanted", "enchanted_golden_apple");
        m.put("enchanted_golden_apple", "enchanted_golden_apple");
        m.put("fireball", "fire_charge");
        m.put("fireworks_charge", "firework_star");
        m.put("wood_sword", "wooden_sword");
        m.put("wood_pickaxe", "wooden_pickaxe");
        m.put("wood_axe", "wooden_axe");
        m.put("wood_shovel", "wooden_shovel");
        m.put("wood_hoe", "wooden_hoe");
        m.put("wooden_sword", "wooden_sword");
        m.put("wooden_pickaxe", "wooden_pickaxe");
        m.put("wooden_axe", "wooden_axe");
        m.put("wooden_shovel", "wooden_shovel");
        m.put("wooden_hoe", "wooden_hoe");
        m.put("gold_sword", "golden_sword");
        m.put("sword_gold", "golden_sword");
        m.put("sword_wood", "wooden_sword");
        m.put("sword_stone", "stone_sword");
        m.put("sword_iron", "iron_sword");
        m.put("sword_diamond", "diamond_sword");
        m.put("sword_netherite", "netherite_sword");
        m.put("totem", "totem_of_undying");
        m.put("totem_of_undying", "totem_of_undying");
        m.put("totem_undying", "totem_of_undying");
        m.put("undying_totem", "totem_of_undying");
        return m;
    }

    /**
     * Keys are lowercased Bedrock base names; values are Java block texture names.
     */
    private static Map<String, String> createBlockNameMap() {
        Map<String, String> m = new HashMap<>();
        m.put("stonebrick", "stone_bricks");
        m.put("stonebrick_carved", "chiseled_stone_bricks");
        m.put("stonebrick_cracked", "cracked_stone_bricks");
        m.put("grass_side", "grass_block_side");
        m.put("grass_top", "grass_block_top");
        m.put("furnace_on", "furnace_front_on");
        m.put("furnace_front_lit", "furnace_front_on");
        m.put("lit_furnace_front", "furnace_front_on");
        m.put("furnace_back", "furnace_side");
        m.put("bookshelve", "bookshelf");
        m.put("bookshelves", "bookshelf");
        m.put("planks_oak", "oak_planks");
        m.put("planks_spruce", "spruce_planks");
        m.put("planks_birch", "birch_planks");
        m.put("planks_jungle", "jungle_planks");
        m.put("planks_acacia", "acacia_planks");
        m.put("planks_dark_oak", "dark_oak_planks");
        m.put("log_oak", "oak_log");
        m.put("log_spruce", "spruce_log");
        m.put("log_birch", "birch_log");
        m.put("log_jungle", "jungle_log");
        m.put("log_acacia", "acacia_log");
        m.put("log_dark_oak", "dark_oak_log");
        m.put("leaves_oak", "oak_leaves");
        m.put("leaves_spruce", "spruce_leaves");
        m.put("leaves_birch", "birch_leaves");
        m.put("leaves_jungle", "jungle_leaves");
        m.put("leaves_acacia", "acacia_leaves");
        m.put("leaves_dark_oak", "dark_oak_leaves");
        m.put("reeds", "sugar_cane");
        m.put("sugarcane", "sugar_cane");
        m.put("sugar_cane_top", "sugar_cane");
        m.put("cane", "sugar_cane");
        return m;
    }

    /**
     * Copies a source entry's bytes into a new output entry at the normalized path, after adding
     * its parent folder entries. The caller must have claimed the path, since ZipOutputStream
     * rejects a second entry with the same name.
     */
    private static void writeZipEntry(ZipOutputStream out, String outPath, ZipFile inZip, ZipEntry source) throws IOException {
        String normalized = normalize(outPath);
        ensureDirs(out, normalized);
        ZipEntry outEntry = new ZipEntry(normalized);
        out.putNextEntry(outEntry);
        try (InputStream is = new BufferedInputStream(inZip.getInputStream(source))) {
            is.transferTo(out);
        }
        out.closeEntry();
    }

    /**
     * Writes text as a UTF-8 entry, with the same path rules as writeZipEntry.
     */
    private static void writeStringEntry(ZipOutputStream out, String outPath, String content) throws IOException {
        String normalized = normalize(outPath);
        ensureDirs(out, normalized);
        ZipEntry outEntry = new ZipEntry(normalized);
        out.putNextEntry(outEntry);
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    /**
     * Writes a byte array as an entry; used for PNGs converted in memory.
     */
    private static void writeZipEntryBytes(ZipOutputStream out, String outPath, byte[] data) throws IOException {
        String normalized = normalize(outPath);
        ensureDirs(out, normalized);
        ZipEntry outEntry = new ZipEntry(normalized);
        out.putNextEntry(outEntry);
        out.write(data);
        out.closeEntry();
    }

    /**
     * Adds an entry for each parent folder: "a/b/c.png" yields "a/" and "a/b/". Resuming the
     * search one past each slash moves through the path one folder at a time.
     */
    private static void ensureDirs(ZipOutputStream out, String path) throws IOException {
        int idx = 0;
        while ((idx = path.indexOf('/', idx)) != -1) {
            String dir = path.substring(0, idx + 1);
            if (!dir.isEmpty()) {
                ZipEntry dirEntry = new ZipEntry(dir);
                // duplicate directory entries are rejected by the stream and ignored here
                try {
                    out.putNextEntry(dirEntry);
                    out.closeEntry();
                } catch (IOException ignored) {
                }
            }
            idx++;
        }
    }

    /**
     * Reads name and description from the header of a root manifest.json. A missing file or header
     * gives empty metadata; any exception, such as a non-string name, is logged and also gives
     * empty metadata.
     */
    private static PackMeta readBedrockManifest(ZipFile inZip, Logger logger) {
        try {
            ZipEntry manifest = inZip.getEntry("manifest.json");
            if (manifest == null || manifest.isDirectory()) return PackMeta.empty();
            try (InputStream is = inZip.getInputStream(manifest)) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject header = root.has("header") && root.get("header").isJsonObject() ? root.getAsJsonObject("header") : null;
                if (header == null) return PackMeta.empty();
                String name = header.has("name") ? header.get("name").getAsString() : null;
                String description = header.has("description") ? header.get("description").getAsString() : null;
                return new PackMeta(name, description);
            }
        } catch (Exception e) {
            logger.warn("Unable to read Bedrock manifest.json: {}", e.toString());
            return PackMeta.empty();
        }
    }

    /**
     * Example: name "Cool Pack" and description "Sharp textures" give "Converted Bedrock pack:
     * Cool Pack - Sharp textures"; blank or missing parts are left out, down to just "Converted
     * Bedrock pack".
     */
    private static String buildDescription(PackMeta meta) {
        StringBuilder sb = new StringBuilder();
        sb.append("Converted Bedrock pack");
        if (meta.name != null && !meta.name.isBlank()) {
            sb.append(": ").append(meta.name);
        }
        if (meta.description != null && !meta.description.isBlank()) {
            sb.append(" - ").append(meta.description);
        }
        return sb.toString();
    }

    /**
     * Produces {"pack":{"pack_format":<n>,"description":"<text>"}} as compact JSON.
     */
    private static String buildPackMcmeta(int packFormat, String description) {
        JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", packFormat);
        pack.addProperty("description", description);

        JsonObject root = new JsonObject();
        root.add("pack", pack);
        return GSON.toJson(root);
    }

    /**
     * Runs of characters other than letters, digits, dot, underscore and hyphen become one hyphen,
     * and leading dots are dropped so the name does not begin with a dot. Example: a file named
     * ".mcpack" gives an empty base and so "pack".
     */
    private static String sanitize(String name) {
        String n = name.replaceAll("[^a-zA-Z0-9._-]+", "-");
        n = n.replaceAll("-+", "-");
        while (n.startsWith(".")) n = n.substring(1);
        if (n.isEmpty()) n = "pack";
        return n;
    }

    /**
     * Only turns backslashes into slashes; case and "./" segments are left as they are.
     */
    private static String normalize(String path) {
        return path.replace('\\', '/');
    }

    /**
     * Cuts at the last dot: "a.tar.gz" gives "a.tar", ".mcpack" gives "".
     */
    private static String stripExtension(String fileName) {
        int i = fileName.lastIndexOf('.');
        return i == -1 ? fileName : fileName.substring(0, i);
    }

    /**
     * Checks only that the first two bytes are 'P' and 'K', the start of the ZIP signature; an
     * empty or unreadable file is rejected.
     */
    private static boolean isLikelyZip(Path file) {
        try (InputStream is = Files.newInputStream(file)) {
            byte[] sig = is.readNBytes(4);
            if (sig.length < 2) return false;
            return sig[0] == (byte) 'P' && sig[1] == (byte) 'K';
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Name and description from the manifest header, either of which may be null; empty() gives
     * both null, which buildDescription handles.
     */
    @Environment(EnvType.CLIENT)
    private record PackMeta(String name, String description) {
        static PackMeta empty() {
            return new PackMeta(null, null);
        }
    }
}
