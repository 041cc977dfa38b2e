package nsz.bedrock;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entrypoint of the mod. Holds the shared {@link Logger}.
 */
public class BedrockConnector implements ModInitializer {

    public static final String MOD_ID = "bedrock-connector";

    /**
     * Named with MOD_ID, so every log line carries the mod id.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Hello Fabric world!");
    }
}
