/*
 * Checks that the periodic task expires a document whose type lasts one second, and that the owner
 * is told when he next joins. A listener records the type and status of each DocumentExpiredEvent.
 * The test issues a visa to Steve, lets him quit, waits past the lifetime, then runs 1200 ticks at
 * once before he rejoins.
 */
package dev.calnoro.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calnoro.TestServer;
import dev.calnoro.event.DocumentExpiredEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExpirationTaskTest {

    @TempDir
    Path folder;

    @Test
    void theMinuteTaskExpiresOverdueDocumentsAndTheOwnerHearsOnNextJoin() throws Exception {
        // PT1S is an ISO-8601 duration of one second.
        TestServer.write(folder, "plugins/Calnoro/types/visa.yml", "id: visa\nname: Виза\nexpires-after: PT1S\n");
        try (TestServer server = new TestServer(folder)) {
            List<String> expired = new CopyOnWriteArrayList<>();
            server.server().getPluginManager().registerEvents(new Listener() {
                @EventHandler
                void on(DocumentExpiredEvent event) {
                    expired.add(event.document().type() + " " + event.document().status());
                }
            }, server.plugin());
            // Steve leaves before expiry, so the notice has to wait for his rejoin; waiting 1.1 s
            // puts the visa past its one-second lifetime.
            server.run("join Steve", "/doc issue visa Steve", "quit Steve", "wait 1.1");
            // 1200 ticks at 20 a second is 60 s, enough for a task that runs once a minute to
            // pass.
            server.server().fastForward(1200);
            server.run("join Steve", "papi Steve %calnoro_has_visa%");
            server.await("Steve", "Истёк срок действия документа «visa» № 1.");
            server.await("*", "[papi] false");
            // Exactly one event, carrying the already-expired status.
            assertEquals(List.of("visa EXPIRED"), expired);
        }
    }
}
