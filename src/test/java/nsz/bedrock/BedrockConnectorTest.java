/*
 * Checks that the fabric.mod.json packaged with the tests carries the mod's id, and that starting
 * the mod on an empty temporary game folder runs its main entrypoint, which logs a greeting.
 */
package nsz.bedrock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BedrockConnectorTest {
    @TempDir
    Path gameDir;

    @Test
    void startRunsTheMainEntrypointThatFabricModJsonNames() throws Exception {
        try (InputStream is = getClass().getResourceAsStream("/fabric.mod.json")) {
            assertEquals(BedrockConnector.MOD_ID, Packs.json(is.readAllBytes()).get("id").getAsString());
        }
        // Packs.start captures standard error until the resource pack watcher reports that it is
        // watching, so the greeting is already in the returned log.
        String log = Packs.start(gameDir);
        assertTrue(log.contains("INFO bedrock-connector - Hello Fabric world!"), log);
    }
}
