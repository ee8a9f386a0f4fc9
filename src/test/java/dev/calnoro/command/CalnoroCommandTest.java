/*
 * Checks the console replies to /calnoro help, reload and an unknown subcommand, the refusal sent
 * to a player without rights, and tab completion of "diagnostics".
 */
package dev.calnoro.command;

import dev.calnoro.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalnoroCommandTest {

    @TempDir
    Path folder;

    @Test
    void helpAndReloadAnswerAdminsOnly() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            Path messages = folder.resolve("plugins/Calnoro/messages.yml");
            // Changes the reload message on disk first, so "Готово." on the console proves that
            // reload read messages.yml again.
            Files.writeString(messages, Files.readString(messages).replace("Настройки и сообщения перезагружены.", "Готово."));
            server.run("join Steve", "/calnoro", "/calnoro reload", "/calnoro nope", "Steve /calnoro help", "tab Steve /calnoro d");
            server.await("CONSOLE", "Гражданский реестр");
            server.await("CONSOLE", "/registry search <поле> <запрос> — поиск в реестре");
            server.await("CONSOLE", "Готово.");
            // "/calnoro nope" is answered with this usage line.
            server.await("CONSOLE", "Использование: /calnoro <help|reload|diagnostics|update>");
            server.await("Steve", "Недостаточно прав.");
            server.await("*", "[tab] diagnostics");
        }
    }
}
