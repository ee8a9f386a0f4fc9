/*
 * Searches stored documents by one field and lists each visible match with its type, number,
 * bearer's name, owner's nickname and status. onCommand checks the calnoro.registry permission and the
 * "search" keyword, passes the remaining arguments to RegistryCommandLogic, and turns that class's
 * usage exception into an error reply. The repository search runs asynchronously, and both the
 * results and any failure are reported on the main thread. Tab completion first suggests the
 * keyword and then the distinct searchable field keys of all configured document types.
 */
package dev.calnoro.command;

import dev.calnoro.CalnoroPlugin;
import dev.calnoro.bukkit.BukkitViewer;
import dev.calnoro.bukkit.Messages;
import dev.calnoro.document.Document;
import dev.calnoro.document.DocumentAccess;
import dev.calnoro.document.DocumentType;
import dev.calnoro.document.FieldDefinition;
import dev.calnoro.document.FieldRole;
import dev.calnoro.document.FieldValue;
import dev.calnoro.document.Viewer;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionException;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class RegistryCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUBCOMMANDS = List.of("search");
    private static final DocumentAccess ACCESS = new DocumentAccess();

    private final CalnoroPlugin plugin;

    public RegistryCommand(CalnoroPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("calnoro.registry")) {
            Messages.divider(sender);
            Messages.error(sender, "common.no-permission");
            Messages.divider(sender);
            return true;
        }
        // No arguments, or any first word other than "search" (in any case), shows the usage text
        // rather than an error.
        if (args.length == 0 || !args[0].equalsIgnoreCase("search")) {
            Messages.divider(sender);
            Messages.info(sender, "registry.usage");
            Messages.divider(sender);
            return true;
        }
        try {
            // slice drops the keyword, so "/registry search key word1 word2" reaches the parser as
            // [key, word1, word2].
            return search(sender, RegistryCommandLogic.parseSearchArgs(slice(args)));
        } catch (CommandUsageException exception) {
            Messages.divider(sender);
            Messages.errorRaw(sender, exception.getMessage());
            Messages.divider(sender);
            return true;
        }
    }

    private boolean search(CommandSender sender,
            RegistryCommandLogic.SearchArgs args) {
        // The parsed field key and joined query go straight to the repository; how they are
        // matched is left to the repository. The console reads as the unrestricted viewer.
        Viewer viewer = sender instanceof Player player ? new BukkitViewer(player) : Viewer.system();
        plugin.documentRepository().search(args.fieldKey(), args.query())
                .thenAccept(found -> Bukkit.getScheduler().runTask(plugin, () -> {
                    List<Document> documents = found.stream()
                            .filter(document -> visible(document, args.fieldKey(), viewer)).toList();
                    if (documents.isEmpty()) {
                        Messages.divider(sender);
                        Messages.info(sender, "registry.none");
                        Messages.divider(sender);
                        return;
                    }
                    Messages.divider(sender);
                    for (Document document : documents) {
                        // Each line carries the document id as copyable text next to the
                        // placeholders; String.valueOf prints a null status as "null".
                        Messages.withCopyableId(sender, "registry.line", document.id(),
                                "type", typeName(document.type()),
                                "number", document.number(),
                                "name", characterName(document, viewer),
                                "nickname", nickname(document),
                                "status", String.valueOf(document.status()));
                    }
                    Messages.divider(sender);
                }))
                .exceptionally(failure -> reportFailure(sender, failure));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // First position: the only keyword, matched by prefix ignoring case.
            return filterStartsWith(SUBCOMMANDS, args[0]);
        }
        // Second position after "search": for example, "NA" matches a field key "name".
        if (args.length == 2 && args[0].equalsIgnoreCase("search")) {
            return filterStartsWith(searchableFieldKeys(), args[1]);
        }
        return List.of();
    }

    private String typeName(String typeId) {
        // An unknown type id falls back to the raw id, so documents whose type is no longer
        // configured still get listed.
        return plugin.documentTypes().find(typeId).map(DocumentType::name).orElse(typeId);
    }

    /**
     * Whether the viewer may see the document and the field it was found by; a document whose type
     * is no longer configured stays listed.
     */
    private boolean visible(Document document, String fieldKey, Viewer viewer) {
        return plugin.documentTypes().find(document.type())
                .map(type -> ACCESS.canSeeDocument(type, document.owner(), viewer)
                        && type.field(fieldKey)
                                .map(field -> ACCESS.canSeeField(field, document.owner(), viewer))
                                .orElse(true))
                .orElse(true);
    }

    /** The bearer's character name as the viewer may see it, or a dash when none is set. */
    private String characterName(Document document, Viewer viewer) {
        // An unknown type or a blank name both end in the dash; a real name goes through
        // Messages.escape before it is placed in the template.
        return plugin.documentTypes().find(document.type())
                .map(type -> fullName(type, document, viewer))
                .filter(name -> !name.isBlank())
                .map(Messages::escape)
                .orElse("—");
    }

    private static String fullName(DocumentType type, Document document, Viewer viewer) {
        String given = textFieldValue(type, document, FieldRole.GIVEN_NAME, viewer);
        String family = textFieldValue(type, document, FieldRole.FAMILY_NAME, viewer);
        // trim covers a missing half: given "Steve" and no family name gives "Steve " and then
        // "Steve"; with both missing the result is "", which characterName turns into a dash.
        return (given + " " + family).trim();
    }

    /**
     * Reads a role-bound field as plain text; missing, hidden from the viewer or non-text values
     * yield an empty string.
     */
    private static String textFieldValue(DocumentType type, Document document, FieldRole role, Viewer viewer) {
        return type.fieldByRole(role)
                .filter(field -> ACCESS.canSeeField(field, document.owner(), viewer))
                .flatMap(field -> document.get(field.key()))
                .filter(FieldValue.TextValue.class::isInstance)
                .map(value -> ((FieldValue.TextValue) value).value())
                .orElse("");
    }

    /** The owner's player name, or the owner's UUID when the name is unknown. */
    private static String nickname(Document document) {
        // getName can return null for a UUID the server has no name for, which is why the UUID is
        // used as the fallback.
        String name = Bukkit.getOfflinePlayer(document.owner()).getName();
        return name != null ? name : document.owner().toString();
    }

    /** Distinct searchable field keys across all configured document types. */
    private List<String> searchableFieldKeys() {
        return plugin.documentTypes().all().stream()
                .flatMap(type -> type.fields().stream())
                .filter(FieldDefinition::searchable)
                .map(FieldDefinition::key)
                .distinct()
                .toList();
    }

    private static List<String> filterStartsWith(List<String> options, String prefix) {
        // Both sides are lowercased, so matching ignores case for field keys in any case.
        String lower = prefix.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(lower))
                .toList();
    }

    private static String[] slice(String[] args) {
        // Needs at least one element; onCommand ensures this by reading args[0] first. A lone
        // "search" gives an empty array, which the parser rejects.
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        return rest;
    }

    private Void reportFailure(CommandSender sender, Throwable failure) {
        // A CompletionException is unwrapped to its cause, so the user sees the real error; a
        // cause without a message is shown by its class's simple name.
        Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause()
                : failure;
        String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
        // Sent on the main thread, because exceptionally may run on whatever thread completed the
        // search.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Messages.divider(sender);
            Messages.errorRaw(sender, message);
            Messages.divider(sender);
        });
        // The Void return type is what exceptionally requires in this chain.
        return null;
    }

}
