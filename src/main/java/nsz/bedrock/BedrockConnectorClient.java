/*
 * Client startup logs a notice, then hands the shared logger to McpackConverter, first for a
 * conversion pass and then to start the watcher.
 */
package nsz.bedrock;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-only entrypoint. Converts .mcpack files and starts the resource pack watcher.
 */
@Environment(EnvType.CLIENT)
public class BedrockConnectorClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        BedrockConnector.LOGGER.info("BedrockConnector: scanning bedrockpacks for .mcpack files...");
        McpackConverter.convertAll(BedrockConnector.LOGGER);
        // Runs only after convertAll has returned, so the watcher starts after that first pass.
        McpackConverter.startResourcePackWatcher(BedrockConnector.LOGGER);
    }
}
