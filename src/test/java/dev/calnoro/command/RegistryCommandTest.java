/*
 * Tests /registry search: matches are listed with number, names, nickname, status and ID. The
 * first test covers empty results, usage, and refusal and tab completion for a player without
 * rights. The second checks that a document whose type needs a permission, and fields under
 * visible-to, stay hidden from a searcher who lacks those permissions.
 */
package dev.calnoro.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
            // "сТи" must match "Стив", so matching ignores case and finds substrings. "Петров"
            // finds nothing, and a search with no query gets the usage line.
            server.run("/doc set Steve passport given_name Стив", "/doc set Steve passport family_name Иванов",
                    "/registry search given_name сТи", "/registry search family_name Петров", "/registry search given_name",
                    "/registry", "Steve /registry search given_name Стив", "tab Steve /registry search fam");
            // The name part is given name, then family name, then the nickname in parentheses.
            server.await("CONSOLE", "Паспорт № 000001 — Стив Иванов (Steve), ACTIVE, ID: ");
            server.await("CONSOLE", "Ничего не найдено.");
            server.await("CONSOLE", "Использование: /registry search <поле> <запрос>");
            server.await("Steve", "Недостаточно прав.");
            server.await("*", "[tab] family_name");
        }
    }

    @Test
    void searchHidesRestrictedDocumentsAndFieldsFromTheSender() throws Exception {
        // The weapon type requires calnoro.weapon, which Alex never gets, and kind is searchable.
        TestServer.write(folder, "plugins/Calnoro/types/weapon.yml",
                "id: weapon\nname: Оружие\npermission: calnoro.weapon\nfields:\n  - key: kind\n    name: Вид\n    type: text\n    searchable: true\n");
        // agent and code are visible only to calnoro.badge holders, and agent carries the
        // given_name role. unit is open to everyone.
        TestServer.write(folder, "plugins/Calnoro/types/badge.yml", "id: badge\nname: Жетон\nfields:\n"
                + "  - key: agent\n    name: Агент\n    type: text\n    role: given_name\n    visible-to: calnoro.badge\n"
                + "  - key: code\n    name: Шифр\n    type: text\n    searchable: true\n    visible-to: calnoro.badge\n"
                + "  - key: unit\n    name: Отдел\n    type: text\n    searchable: true\n");
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Alex", "perm Alex calnoro.registry");
            server.await("*", "гражданину Alex");
            server.run("/doc issue weapon Steve", "/doc set Steve weapon kind Пистолет", "/doc issue badge Steve",
                    "/doc set Steve badge agent Тайный", "/doc set Steve badge code Альфа", "/doc set Steve badge unit Разведка",
                    "Alex /registry search kind Пист", "Alex /registry search code Альф", "Alex /registry search unit Разв");
            // The unit search finds the badge, but the hidden given name shows as "—".
            server.await("Alex", "Жетон № 1 — — (Steve), ACTIVE");
            // The kind search (restricted type) and the code search (hidden field) both come back
            // as "Ничего не найдено.".
            assertEquals(2, server.sent("Alex").stream().filter(line -> line.contains("Ничего не найдено.")).count(), server.sent("Alex").toString());
            // No reply may leak the weapon type's name or the hidden agent value.
            assertTrue(server.sent("Alex").stream().noneMatch(line -> line.contains("Оружие") || line.contains("Тайный")), server.sent("Alex").toString());
            // Once Alex holds calnoro.badge, code becomes searchable and the agent name is shown.
            server.run("perm Alex calnoro.badge", "Alex /registry search code Альф");
            server.await("Alex", "Жетон № 1 — Тайный (Steve), ACTIVE");
        }
    }
}
