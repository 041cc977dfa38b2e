// Stand-in for the game client and its loader, which cannot be had here: it does their part for
// this mod and no more. It reads fabric.mod.json, calls the entrypoints, and runs until standard
// input ends, which stands for the player closing the game.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class GameClient {
    private GameClient() {
    }

    /**
     * Usage: [--gameDir DIR]. Without it, the game folder is the working folder.
     */
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        }
        load(gameDir);
        while (System.in.read() != -1) {
            // the game runs until the player closes it
        }
    }

    /**
     * Sets the game folder, then creates every "main" entrypoint of every fabric.mod.json on the
     * classpath and calls it, then every "client" entrypoint.
     */
    public static void load(Path gameDir) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        List<String> mains = new ArrayList<>();
        List<String> clients = new ArrayList<>();
        Enumeration<URL> mods = GameClient.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            JsonObject entrypoints = readModJson(mods.nextElement()).getAsJsonObject("entrypoints");
            if (entrypoints == null) continue;
            addNames(entrypoints, "main", mains);
            addNames(entrypoints, "client", clients);
        }
        for (String name : mains) {
            ((ModInitializer) create(name)).onInitialize();
        }
        for (String name : clients) {
            ((ClientModInitializer) create(name)).onInitializeClient();
        }
    }

    private static JsonObject readModJson(URL url) throws IOException {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private static void addNames(JsonObject entrypoints, String kind, List<String> names) {
        if (!entrypoints.has(kind)) return;
        for (JsonElement el : entrypoints.getAsJsonArray(kind)) {
            names.add(el.getAsString());
        }
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
