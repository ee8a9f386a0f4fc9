/*
 * Checks the /calnoro update console command against a local HTTP server from ModrinthStandIn.
 * That server's port is written into the update api-url setting. check starts it on a port the
 * system picks, listing a newest version and 0.9.0, then runs the command, waits for the expected
 * console line, and stops the server even when the wait fails.
 */
package dev.calnoro.update;

import com.sun.net.httpserver.HttpServer;

import dev.calnoro.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModrinthStandIn;

class UpdateTest {

    @TempDir
    Path folder;

    private void check(String newest, String answer) throws Exception {
        HttpServer modrinth = ModrinthStandIn.start(0, "calnoro", List.of(newest, "0.9.0"));
        String config = "update:\n  api-url: http://localhost:" + modrinth.getAddress().getPort() + "\n";
        try (TestServer server = new TestServer(folder, config)) {
            server.run("/calnoro update");
            server.await("CONSOLE", answer);
        } finally {
            modrinth.stop(0);
        }
    }

    @Test
    void updateNamesANewerVersionAndTheRunningOneOrSaysUpToDate() throws Exception {
        check("1.9.0", "Доступна новая версия 1.9.0 (установлена 1.0.0).");
        // When the newest version equals the running 1.0.0, the answer is up to date; the older
        // 0.9.0 is not reported.
        check("1.0.0", "Установлена последняя версия 1.0.0.");
    }
}
