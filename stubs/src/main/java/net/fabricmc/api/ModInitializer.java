// Stand-in for Fabric Loader's ModInitializer, which the game supplies: only what this mod uses.
package net.fabricmc.api;

/**
 * A "main" entrypoint, run at game start on client and server.
 */
public interface ModInitializer {
    void onInitialize();
}
