/*
 * Seeds the plugin's SQLite file with a legacy passports table, then starts the server twice on
 * the same folder. The import must run only on the first start, split names into given and family
 * name, normalise values, and link spouses by name to other imported citizens. Rows and fields it
 * cannot use are counted and skipped.
 */
package dev.calnoro.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnoro.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.Map;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyPassportImportTest {

    @TempDir
    Path folder;

    @Test
    void theLegacyTableIsImportedOnceWithSplitNamesAndLinkedSpouses() throws Exception {
        // The database and legacy table are created before any server starts, so the plugin finds
        // them on its first start.
        Path database = Files.createDirectories(folder.resolve("plugins/Calnoro")).resolve("calnoro.db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database)) {
            connection.createStatement().executeUpdate("CREATE TABLE passports (uuid TEXT, rp_name TEXT, birth_date TEXT,"
                    + " birth_place TEXT, marital_status TEXT, profession TEXT, citizenship TEXT, spouse_name TEXT)");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO passports VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            // Steve's row is complete. Alex has the unparsable date "вчера". Bob names a spouse
            // who matches nobody. The last row has an owner that is not a UUID.
            for (String[] row : new String[][] {
                    {Server.offlineUuid("Steve").toString(), " Иван  Петрович Иванов ", "15.03.1995", "Москва", "женат", "Кузнец", "Калнор", "мария петрова"},
                    {Server.offlineUuid("Alex").toString(), "Мария Петрова", "вчера", null, null, null, null, "Иван  Петрович Иванов"},
                    {Server.offlineUuid("Bob").toString(), "Боб", null, null, null, null, null, "Никто"},
                    {"не uuid", "Кто-то", null, null, null, null, null, null}}) {
                for (int i = 0; i < row.length; i++) {
                    insert.setString(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
        }
        // The second start reuses the same folder, so it must log no import and still see the data
        // from the first.
        for (int start = 0; start < 2; start++) {
            try (TestServer server = new TestServer(folder)) {
                // Three rows are imported, the non-UUID row is skipped, Alex's date is the one
                // skipped field, and Bob's "Никто" is the one unresolved spouse.
                boolean imported = server.server().output().stream().anyMatch(line -> line.equals("[Calnoro] Импорт старых паспортов: "
                        + "ImportResult[performed=true, imported=3, skippedRows=1, skippedFields=1, unresolvedSpouses=1]"));
                assertEquals(start == 0, imported, server.server().output().toString());
                var steve = server.plugin().documentRepository().byOwner(Server.offlineUuid("Steve")).join();
                assertEquals(1, steve.size());
                // " Иван  Петрович Иванов " yields given name "Иван" and family name "Петрович
                // Иванов". "женат" is stored as "Женат". The lower-case "мария петрова" resolves
                // to Alex's "Мария Петрова".
                assertEquals(Map.of("given_name", new FieldValue.TextValue("Иван"), "family_name", new FieldValue.TextValue("Петрович Иванов"),
                        "birth_date", new FieldValue.DateValue(LocalDate.of(1995, 3, 15)), "birth_place", new FieldValue.TextValue("Москва"),
                        "citizenship", new FieldValue.TextValue("Калнор"), "profession", new FieldValue.TextValue("Кузнец"),
                        "marital_status", new FieldValue.TextValue("Женат"), "spouse", new FieldValue.CitizenRefValue(Server.offlineUuid("Alex"))),
                        steve.get(0).values());
                // The link also works the other way: Alex's spouse text, with its double space,
                // resolves to Steve.
                assertTrue(server.plugin().documentRepository().byOwner(Server.offlineUuid("Alex")).join().get(0).values()
                        .containsValue(new FieldValue.CitizenRefValue(Server.offlineUuid("Steve"))));
            }
        }
    }
}
