/*
 * Checks that /passport shows a player's own active passport as an inventory field form. Commands
 * from the console are refused. After the passport is revoked, the player hears that there is no
 * active passport, and "fill" answers that self-filling is off.
 */
package dev.calnoro.command;

import dev.calnoro.TestServer;
import dev.calnoro.document.DocumentStatus;

import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PassportCommandTest {

    @TempDir
    Path folder;

    @Test
    void passportOpensTheOwnPassportInFieldFormOrSaysWhyNot() throws Exception {
        // The extra config turns GUI categories off, so the passport is drawn as a field form:
        // photo in slot 4 and fields from slot 9.
        try (TestServer server = new TestServer(folder, "gui:\n  categories-enabled: false\n")) {
            server.run("join Steve");
            server.await("*", "гражданину Steve");
            server.run("/doc set Steve passport given_name Стив", "/doc set Steve passport photo Steve", "Steve /passport",
                    "/passport", "tab Steve /passport f");
            server.await("Steve", "inventory «Паспорт › Steve» 18");
            server.await("Steve", "4 PLAYER_HEAD «Фото» Steve owner Steve");
            server.await("Steve", "9 PAPER «Имя» Стив");
            server.await("CONSOLE", "Команда только для игроков.");
            server.await("*", "[tab] fill");
            // Looks up the active passport's ID through the repository so that it can be revoked
            // by command.
            String id = server.plugin().documentRepository()
                    .byOwnerAndType(Server.offlineUuid("Steve"), "passport", DocumentStatus.ACTIVE).join().orElseThrow().id();
            server.run("/doc revoke " + id, "Steve /passport", "Steve /passport fill");
            server.await("Steve", "У вас нет действующего паспорта.");
            server.await("Steve", "Самостоятельное заполнение паспорта на этом сервере выключено.");
        }
    }
}
