/*
 * Covers two death modes on one server: with the default config the passport book comes back on
 * respawn; after switching to restore mode, dying leaves no valid passport.
 */
package dev.calnoro.citizen;

import dev.calnoro.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeathTest {

    @TempDir
    Path folder;

    @Test
    void autoGivesThePassportItemBackOnRespawnAndRestoreRevokesThePassportOnDeath() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve");
            server.await("*", "гражданину Steve");
            server.run("die Steve", "respawn Steve", "inv Steve");
            server.await("Steve", "0 BOOK «Паспорт» № 000001");
            // The config is rewritten in place, and /calnoro reload applies it without a restart.
            TestServer.write(folder, "plugins/Calnoro/config.yml", "death:\n  mode: restore\n");
            server.run("/calnoro reload", "die Steve", "respawn Steve", "Steve /passport", "inv Steve");
            server.await("Steve", "У вас нет действующего паспорта.");
        }
    }
}
