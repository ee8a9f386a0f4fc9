package dev.calnoro.command;

import dev.calnoro.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistryCommandTest {

    @TempDir
    Path folder;

    @Test
    void searchListsMatchesByFieldWithNameNicknameAndStatus() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve");
            server.await("*", "гражданину Steve");
            server.run("/doc set Steve passport given_name Стив", "/doc set Steve passport family_name Иванов",
                    "/registry search given_name сТи", "/registry search family_name Петров", "/registry search given_name",
                    "/registry", "Steve /registry search given_name Стив", "tab Steve /registry search fam");
            server.await("CONSOLE", "Паспорт № 000001 — Стив Иванов (Steve), ACTIVE, ID: ");
            server.await("CONSOLE", "Ничего не найдено.");
            server.await("CONSOLE", "Использование: /registry search <поле> <запрос>");
            server.await("Steve", "Недостаточно прав.");
            server.await("*", "[tab] family_name");
        }
    }
}
