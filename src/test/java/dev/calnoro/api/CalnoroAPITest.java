/*
 * Drives the public API against a running server. After a join and two /doc set commands, Steve's
 * handle has a display name, an age and a valid passport. A random UUID gets the dash name, no age
 * and no valid passport.
 */
package dev.calnoro.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnoro.TestServer;

import java.nio.file.Path;
import java.util.OptionalInt;
import java.util.UUID;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalnoroAPITest {

    @TempDir
    Path folder;

    @Test
    void otherPluginsReadACitizenByUuid() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve");
            // Waits until Steve's bootstrap message is printed, so the passport exists before its
            // fields are set.
            server.await("*", "гражданину Steve");
            server.run("/doc set Steve passport given_name Стив", "/doc set Steve passport birth_date 2000-01-01");
            CitizenHandle steve = CalnoroAPI.get().getCitizen(Server.offlineUuid("Steve")).join();
            assertEquals("Стив", steve.getDisplayName());
            assertTrue(steve.getAge().isPresent());
            assertTrue(steve.hasValidDocument("passport").join());
            CitizenHandle stranger = CalnoroAPI.get().getCitizen(UUID.randomUUID()).join();
            assertEquals("—", stranger.getDisplayName());
            assertEquals(OptionalInt.empty(), stranger.getAge());
            assertFalse(stranger.hasValidDocument("passport").join());
        }
    }
}
