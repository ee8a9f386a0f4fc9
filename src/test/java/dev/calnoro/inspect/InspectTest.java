/*
 * Drives the document inspection flow on a TestServer with a one-second request timeout. A player
 * with calnoro.inspect asks another to show a document, and the tests check how each request ends:
 * answered through the click button, denied, timed out, or refused for distance. The server tests
 * issue scripted command lines in order and wait on the lines each player is sent. The last test
 * checks InspectRequest.isExpired directly against fixed instants.
 */
package dev.calnoro.inspect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnoro.TestServer;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InspectTest {

    /**
     * Captures the value inside a run-click marker as Server.plain renders it, so ⟨run: X⟩ yields
     * X, which the test then runs as Steve to press the button.
     */
    private static final Pattern BUTTON = Pattern.compile("⟨run: ([^⟩]+)⟩");

    @TempDir
    Path folder;

    @Test
    void theShowButtonAnswersTheRequestSoNoTimeoutFollows() throws Exception {
        try (TestServer server = new TestServer(folder, "inspect:\n  timeout-seconds: 1\n")) {
            server.run("join Steve", "join Alex", "perm Alex calnoro.inspect");
            // Waits for the server's answer to the perm line, so the permission is in place before
            // Alex sends the inspect command.
            server.await("*", "гражданину Alex");
            server.run("Alex /doc inspect Steve");
            Matcher show = BUTTON.matcher(server.await("Steve", "просит предъявить"));
            assertTrue(show.find());
            server.run("Steve " + show.group(1));
            server.await("Alex", "inventory «Паспорт › Steve»");
            // Two seconds is past the one-second timeout, so a timeout notice would have reached
            // Alex by now if the answered request were still pending; the second show then gets
            // the reply for having no request.
            server.run("wait 2", "Steve /doc show");
            assertTrue(server.sent("Alex").stream().noneMatch(line -> line.contains("не ответил")), server.sent("Alex").toString());
            server.await("Steve", "Вас никто не просил предъявить документы.");
        }
    }

    @Test
    void denialTimeoutAndDistanceEachAnswerTheRequester() throws Exception {
        try (TestServer server = new TestServer(folder, "inspect:\n  timeout-seconds: 1\n")) {
            server.run("join Steve", "join Alex", "perm Alex calnoro.inspect", "Alex /doc inspect Steve", "Steve /doc deny");
            server.await("Alex", "Steve отказался предъявить паспорт.");
            // ticks that run ahead of the clock, as a server catching up does, still end the wait
            server.run("Alex /doc inspect Steve");
            // 21 ticks at 20 a second is 1.05 s, one tick beyond the one-second timeout.
            server.server().fastForward(21);
            server.await("Alex", "Steve не ответил на проверку.");
            // Cleared so the next await can only match the new request, not the one from before.
            server.sent("Steve").clear();
            // At x 8 Steve can still be asked; moving him to 8.1 after he answers is refused, so
            // the distance limit lies between these two points.
            server.run("tp Steve 8 64 0", "Alex /doc inspect Steve");
            server.await("Steve", "Alex просит предъявить паспорт.");
            server.run("Steve /doc show", "tp Steve 8.1 64 0", "Alex /doc inspect Steve");
            server.await("Alex", "Steve слишком далеко для проверки.");
            // Cleared so the await below cannot match the earlier "too far" line.
            server.sent("Alex").clear();
            // Same coordinates in another world still count as too far.
            server.server().getPlayerExact("Steve").teleport(new Location(new World(server.server(), "world_nether"), 0, 64, 0));
            server.run("Alex /doc inspect Steve");
            server.await("Alex", "Steve слишком далеко для проверки.");
        }
    }

    @Test
    void onlyAPendingRequestExpiresAndOnlyAfterTheTimeout() {
        Instant created = Instant.parse("2026-01-01T00:00:00Z");
        Duration timeout = Duration.ofSeconds(30);
        InspectRequest request = new InspectRequest(UUID.randomUUID(), UUID.randomUUID(), false, created);
        // Exactly at creation plus the timeout the request is not yet expired; one millisecond
        // later it is, so the bound is exclusive.
        assertFalse(request.isExpired(created.plus(timeout), timeout));
        assertTrue(request.isExpired(created.plus(timeout).plusMillis(1), timeout));
        // After accept and after deny the request is not expired even at 60 s, twice the timeout.
        request.accept();
        assertFalse(request.isExpired(created.plusSeconds(60), timeout));
        request.deny();
        assertFalse(request.isExpired(created.plusSeconds(60), timeout));
    }
}
