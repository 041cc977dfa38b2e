// Stand-in for Fabric Loader's FabricLoader, which the game supplies: only what this mod uses.
package net.fabricmc.loader.api;

import java.nio.file.Path;

/**
 * Holds the game folder that the stand-in start (standin.GameClient) was given.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    /**
     * Called by the stand-in start only; the real loader sets this itself.
     */
    public void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }
}
