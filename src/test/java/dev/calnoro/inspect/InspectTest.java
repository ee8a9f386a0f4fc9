package dev.calnoro.inspect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnoro.TestServer;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InspectTest {

    private static final Pattern BUTTON = Pattern.compile("⟨run: ([^⟩]+)⟩");

    @TempDir
    Path folder;

    @Test
    void theShowButtonAnswersTheRequestSoNoTimeoutFollows() throws Exception {
        try (TestServer server = new TestServer(folder, "inspect:\n  timeout-seconds: 1\n")) {
            server.run("join Steve", "join Alex", "perm Alex calnoro.inspect");
            server.await("*", "гражданину Alex");
            server.run("Alex /doc inspect Steve");
            Matcher show = BUTTON.matcher(server.await("Steve", "просит предъявить"));
            assertTrue(show.find());
            server.run("Steve " + show.group(1));
            server.await("Alex", "inventory «Паспорт › Steve»");
            server.run("wait 2", "Steve /doc show");
            assertTrue(server.sent("Alex").stream().noneMatch(line -> line.contains("не ответил")), server.sent("Alex").toString());
            server.await("Steve", "Вас никто не просил предъявить документы.");
        }
    }
}
