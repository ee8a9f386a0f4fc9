/*
 * Checks argument counts for the /doc subcommands and packs the positional words into records. Too
 * few words raise CommandUsageException with the matching usage line.
 */
package dev.calnoro.command;

import java.util.Arrays;

/** Чистый разбор аргументов команды /doc — без Bukkit. */
public final class DocumentCommandLogic {

    private DocumentCommandLogic() {
    }

    /** /doc issue|item <тип> <игрок> */
    public record IssueArgs(String typeId, String targetName) {
    }

    /** /doc set <игрок> <тип> <поле> <значение...> */
    public record SetArgs(String targetName, String typeId, String fieldKey, String rawValue) {
    }

    /**
     * Words past the second are ignored, e.g. [t1, p1, x] gives IssueArgs(t1, p1).
     */
    public static IssueArgs parseIssueArgs(String[] args) {
        if (args.length < 2) {
            throw new CommandUsageException("Использование: /doc issue <тип> <игрок>");
        }
        return new IssueArgs(args[0], args[1]);
    }

    public static IssueArgs parseItemArgs(String[] args) {
        if (args.length < 2) {
            throw new CommandUsageException("Использование: /doc item <тип> <игрок>");
        }
        return new IssueArgs(args[0], args[1]);
    }

    public static String parseRevokeArgs(String[] args) {
        if (args.length < 1) {
            throw new CommandUsageException("Использование: /doc revoke <id>");
        }
        return args[0];
    }

    public static SetArgs parseSetArgs(String[] args) {
        if (args.length < 4) {
            throw new CommandUsageException("Использование: /doc set <игрок> <тип> <поле> <значение>");
        }
        // Every word from the fourth on is joined with single spaces, so values may contain
        // spaces: [p1, t1, f1, a, b] gives rawValue "a b".
        String rawValue = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        return new SetArgs(args[0], args[1], args[2], rawValue);
    }
}
