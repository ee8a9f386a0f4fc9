/*
 * Turns the words after "search" into a field key and a query, without any Bukkit types.
 */
package dev.calnoro.command;

import java.util.Arrays;

public final class RegistryCommandLogic {

    public record SearchArgs(String fieldKey, String query) {
    }

    private RegistryCommandLogic() {
    }

    public static SearchArgs parseSearchArgs(String[] args) {
        // Needs the key plus at least one query word; otherwise the usage exception carries the
        // message shown to the user.
        if (args.length < 2) {
            throw new CommandUsageException("Использование: /registry search <поле> <запрос>");
        }
        // The remaining words are joined with single spaces: [key, a, b] gives field key "key" and
        // query "a b".
        String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        return new SearchArgs(args[0], query);
    }
}
