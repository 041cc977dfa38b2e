// Stand-in for Fabric Loader's ClientModInitializer, which the game supplies: only what this mod uses.
package net.fabricmc.api;

/**
 * A "client" entrypoint, run after the main entrypoints on the game client.
 */
public interface ClientModInitializer {
    void onInitializeClient();
}
