/*
 * Runs a test server through player joins and checks that the first join creates one citizen
 * record and issues the identity document, and that later joins keep the stored name current. The
 * first test counts CitizenCreatedEvent firings across a join, quit and rejoin under the same
 * name. The second test rejoins the same UUID under a new name and polls the citizen table until
 * the new name is stored.
 */
package dev.calnoro.citizen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calnoro.TestServer;
import dev.calnoro.event.CitizenCreatedEvent;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinTest {

    @TempDir
    Path folder;

    @Test
    void firstJoinCreatesTheCitizenOnceAndIssuesThePassportWithItsItem() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // A thread-safe list, because the listener fills it while the test thread reads it in
            // the final assertion.
            List<String> created = new CopyOnWriteArrayList<>();
            server.server().getPluginManager().registerEvents(new Listener() {
                @EventHandler
                void on(CitizenCreatedEvent event) {
                    // The thread name is recorded so that the assertion can prove the event fired
                    // on the server thread.
                    created.add(event.citizen() + " " + Thread.currentThread().getName());
                }
            }, server.plugin());
            server.run("join Steve");
            server.await("*", "Выдан документ «passport» новому гражданину Steve");
            // The quit and second join of the same name must not create the citizen again.
            server.run("inv Steve", "papi Steve %calnoro_has_passport%", "quit Steve", "join Steve", "wait 0.3");
            server.await("Steve", "0 BOOK «Паспорт» № 000001");
            server.await("*", "[papi] true");
            // The list holds exactly one entry, so the rejoin fired no second event.
            assertEquals(List.of(Server.offlineUuid("Steve") + " Server thread"), created);
        }
    }

    @Test
    void aRejoinUnderAnotherNameStoresTheNewName() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            UUID uuid = Server.offlineUuid("Steve");
            server.run("join Steve", "quit Steve");
            // The same UUID joins under a new name, run through callSync.
            server.server().callSync(() -> server.server().join("Steven", uuid));
            // The stored name may lag behind the join, so this polls up to 100 times at 50 ms,
            // about five seconds, before the final check.
            for (int i = 0; i < 100 && !"Steven".equals(storedName(server, uuid)); i++) {
                Thread.sleep(50);
            }
            assertEquals("Steven", storedName(server, uuid));
        }
    }

    /**
     * Reads the citizen row straight from the plugin's data source and returns null when no row
     * has that UUID.
     */
    private static String storedName(TestServer server, UUID uuid) throws Exception {
        try (Connection connection = server.plugin().storage().dataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT last_known_name FROM citizen WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
