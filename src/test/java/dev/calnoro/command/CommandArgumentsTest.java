/*
 * Tests the static argument parsers of the doc and registry commands without a server. Too few
 * arguments throw CommandUsageException whose message is "Использование: " plus the command's
 * usage. The last parameter takes all remaining words, joined by single spaces.
 */
package dev.calnoro.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class CommandArgumentsTest {

    @Test
    void tooFewArgumentsGiveTheUsageAndTheRestIsJoined() {
        // Each usage string maps to its parser, and an empty argument array must produce exactly
        // that usage as the message.
        Map<String, Consumer<String[]>> parsers = Map.of(
                "/doc issue <тип> <игрок>", DocumentCommandLogic::parseIssueArgs,
                "/doc item <тип> <игрок>", DocumentCommandLogic::parseItemArgs,
                "/doc revoke <id>", DocumentCommandLogic::parseRevokeArgs,
                "/doc set <игрок> <тип> <поле> <значение>", DocumentCommandLogic::parseSetArgs,
                "/registry search <поле> <запрос>", RegistryCommandLogic::parseSearchArgs);
        parsers.forEach((usage, parser) -> assertEquals("Использование: " + usage,
                assertThrows(CommandUsageException.class, () -> parser.accept(new String[] {})).getMessage()));
        // Three of the four set arguments are still too few.
        assertThrows(CommandUsageException.class, () -> DocumentCommandLogic.parseSetArgs(new String[] {"Steve", "passport", "given_name"}));
        // The trailing words are joined into the value: "Нижний", "Новгород" becomes "Нижний
        // Новгород".
        assertEquals(new DocumentCommandLogic.SetArgs("Steve", "passport", "birth_place", "Нижний Новгород"),
                DocumentCommandLogic.parseSetArgs(new String[] {"Steve", "passport", "birth_place", "Нижний", "Новгород"}));
        assertEquals(new RegistryCommandLogic.SearchArgs("given_name", "Стив Иванов"),
                RegistryCommandLogic.parseSearchArgs(new String[] {"given_name", "Стив", "Иванов"}));
    }
}
