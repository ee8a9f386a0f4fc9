/*
 * Starts a server with one extra type file and checks the diagnostics reply sent to the console.
 */
package dev.calnoro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path folder;

    @Test
    void diagnosticsShowsTypesFromJarAndFolderStorageAndPlaceholderApi() throws Exception {
        // The file carries only id and name; with the jar's passport type the count becomes two.
        TestServer.write(folder, "plugins/Calnoro/types/license.yml", "id: license\nname: Лицензия\n");
        try (TestServer server = new TestServer(folder)) {
            server.run("/calnoro diagnostics");
            String reply = String.join("\n", server.sent("CONSOLE"));
            assertTrue(reply.contains("Версия: 1.0.0"), reply);
            assertTrue(reply.contains("Хранилище: SqliteStorage"), reply);
            assertTrue(reply.contains("Типы документов (2): passport, license"), reply);
            assertTrue(reply.contains("PlaceholderAPI: подключён"), reply);
        }
    }
}
