/*
 * Exercises the /doc subcommands on a test server, with a visa type added before each test. The
 * first test checks a player's own listing: the passport has no expiry, the visa expires 30 days
 * from today, and the console is refused. The second test has staff issue, set, reissue the item,
 * list, tab-complete and revoke, while a listener records issued, changed and revoked events in
 * order.
 */
package dev.calnoro.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calnoro.TestServer;
import dev.calnoro.event.DocumentFieldChangedEvent;
import dev.calnoro.event.DocumentIssuedEvent;
import dev.calnoro.event.DocumentRevokedEvent;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocCommandTest {

    @TempDir
    Path folder;

    /**
     * Runs before each test builds its TestServer, so the visa type file is already in the plugins
     * folder when the server starts.
     */
    @BeforeEach
    void visaType() throws Exception {
        // P30D is an ISO-8601 period of 30 days, and the listing below expects today plus 30 days
        // in dd.MM.uuuu form.
        TestServer.write(folder, "plugins/Calnoro/types/visa.yml",
                "id: visa\nname: Виза\nexpires-after: P30D\nfields:\n  - {key: country, name: Страна, type: text}\n");
    }

    @Test
    void docListsOwnDocumentsWithTheirExpiry() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "/doc issue visa Steve", "Steve /doc", "/doc");
            // The passport number is padded to six digits, while the visa type sets no numbering
            // template, so its number is a bare "1".
            server.await("Steve", "Паспорт № 000001 — ACTIVE, бессрочно");
            server.await("Steve", "Виза № 1 — ACTIVE, действует до "
                    + LocalDate.now().plusDays(30).format(DateTimeFormatter.ofPattern("dd.MM.uuuu")));
            server.await("CONSOLE", "Команда только для игроков.");
        }
    }

    @Test
    void staffIssueSetListReissueAndRevokeWithEvents() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // Thread-safe, because listeners add to it while the test thread asserts on it.
            List<String> events = new CopyOnWriteArrayList<>();
            server.server().getPluginManager().registerEvents(new Listener() {
                @EventHandler
                void issued(DocumentIssuedEvent event) {
                    events.add("issued " + event.document().number());
                }

                @EventHandler
                void changed(DocumentFieldChangedEvent event) {
                    events.add("changed " + event.fieldKey() + " " + event.previousValue() + " " + event.newValue());
                }

                @EventHandler
                void revoked(DocumentRevokedEvent event) {
                    events.add("revoked " + event.previousStatus());
                }
            }, server.plugin());
            // Alex lacks the permission, "pass" is no known type, and "height" is not a visa
            // field, so these commands produce the error replies awaited below.
            server.run("join Steve", "join Alex", "Alex /doc issue visa Steve", "/doc issue visa Steve", "/doc issue pass Steve",
                    "/doc set Steve visa country Франция", "/doc set Steve visa height 2", "/doc item visa Steve",
                    "/doc info Steve", "tab Steve /doc set Steve visa c", "inv Steve");
            server.await("Alex", "Недостаточно прав.");
            // Takes the document ID from the console line by capturing the hex digits and dashes
            // that follow "ID: ".
            String id = server.await("CONSOLE", "Документ «Виза» № 1 выдан игроку Steve.").replaceAll(".*ID: ([-0-9a-f]+).*", "$1");
            server.await("CONSOLE", "Неизвестный тип документа pass.");
            server.await("CONSOLE", "Поле «Страна» документа «Виза» игрока Steve: Франция.");
            server.await("CONSOLE", "У документа «Виза» нет поля height.");
            server.await("CONSOLE", "Предмет-документ «Виза» снова выдан игроку Steve.");
            server.await("CONSOLE", "Виза № 1 — ACTIVE, ID: " + id);
            server.await("*", "[tab] country");
            server.await("Steve", "2 PAPER «Виза» № 1");
            // Revokes twice and then an unknown ID: the second call reports the status as
            // unchanged, and the third reports the document as not found.
            server.run("/doc revoke " + id, "/doc revoke " + id, "/doc revoke nope");
            server.await("CONSOLE", "Документ " + id + "⟨copy: " + id + "⟩ аннулирован.");
            server.await("CONSOLE", "Статус документа не изменён: он уже REVOKED.");
            server.await("CONSOLE", "Документ не найден: nope");
            // Only one issued event appears: Alex's attempt was refused, "pass" was unknown and
            // the item reissue fires none. The previous value is null because country was unset,
            // and revoke fires once, from ACTIVE.
            assertEquals(List.of("issued 1", "changed country null TextValue[value=Франция]", "revoked ACTIVE"), events);
        }
    }
}
