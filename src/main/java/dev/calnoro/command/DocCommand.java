/*
 * Handles the /doc command and its tab completion. The first argument picks a subcommand and the
 * remaining words go to its handler, while a bare /doc lists the caller's own documents. Each
 * handler checks permissions and the sender type, and it resolves the document type and online
 * players before any repository call. It then starts a document-repository future and hops back to
 * the server thread with the Bukkit scheduler before it touches players, inventories, the
 * in-memory document map or the registry. Usage errors reach onCommand as CommandUsageException,
 * and future failures go through reportFailure; both end as the same divider-framed error line.
 */
package dev.calnoro.command;

import dev.calnoro.CalnoroPlugin;
import dev.calnoro.bukkit.BukkitViewer;
import dev.calnoro.bukkit.Messages;
import dev.calnoro.bukkit.PlayerReferenceResolver;
import dev.calnoro.document.Document;
import dev.calnoro.document.DocumentAccess;
import dev.calnoro.document.DocumentStatus;
import dev.calnoro.document.DocumentType;
import dev.calnoro.document.FieldDefinition;
import dev.calnoro.document.FieldValue;
import dev.calnoro.document.FieldValueCodec;
import dev.calnoro.document.FieldValueException;
import dev.calnoro.gui.DocumentInventoryRenderer;
import dev.calnoro.gui.DocumentSlot;
import dev.calnoro.gui.DocumentView;
import dev.calnoro.inspect.InspectRequest;
import dev.calnoro.item.DocumentItem;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Корневая команда /doc. Разбор аргументов — {@link DocumentCommandLogic};
 * здесь только диспатч, право-проверки и передача работы планировщику.
 */
public final class DocCommand implements CommandExecutor, TabCompleter {

    /**
     * The order here is the order shown when completing the first argument. It holds the same
     * names that the onCommand switch accepts.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("issue", "item", "revoke", "set", "info", "inspect", "show", "deny");
    /**
     * Used only for expiry dates in the own-documents listing. The stored instant is first moved
     * to the server's default time zone, so the text shown depends on the host's zone setting;
     * uuuu is the ISO year field.
     */
    private static final DateTimeFormatter EXPIRY_FORMAT =
            DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm");

    private final CalnoroPlugin plugin;
    /**
     * One codec per command instance; set uses it to turn the raw text of a field into a typed
     * FieldValue.
     */
    private final FieldValueCodec fieldValueCodec = new FieldValueCodec();

    public DocCommand(CalnoroPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String label,
            String[] args
    ) {
        // No arguments means the caller wants their own documents. Handling that here keeps the
        // switch and slice from ever seeing an empty array.
        if (args.length == 0) {
            return own(sender);
        }
        try {
            // Subcommand names match case-insensitively, and each handler gets the words after the
            // subcommand, e.g. [set, p1, t1, f1, a, b] becomes [p1, t1, f1, a, b]. Every branch
            // returns true, so Bukkit never falls back to printing the plugin.yml usage line.
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "issue" -> issue(sender, slice(args));
                case "item" -> item(sender, slice(args));
                case "revoke" -> revoke(sender, slice(args));
                case "set" -> set(sender, slice(args));
                case "info" -> info(sender, slice(args));
                case "inspect" -> inspect(sender, slice(args));
                case "show" -> show(sender, slice(args));
                case "deny" -> deny(sender, slice(args));
                default -> {
                    Messages.divider(sender);
                    Messages.error(sender, "doc.unknown-subcommand", "input", args[0]);
                    Messages.divider(sender);
                    yield true;
                }
            };
        } catch (CommandUsageException e) {
            // Only parsing errors are caught here. Their text is already a full user-facing
            // sentence, so it is sent raw instead of through a message key; other runtime
            // exceptions propagate to Bukkit.
            Messages.divider(sender);
            Messages.errorRaw(sender, e.getMessage());
            Messages.divider(sender);
            return true;
        }
    }

    private boolean issue(CommandSender sender, String[] args) {
        // The permission node is built from the raw type argument, so issuing type T1 needs
        // calnoro.doc.t1. A missing type argument becomes a usage message before the node is
        // built.
        if (!sender.hasPermission("calnoro.doc." + firstArgOrThrow(args).toLowerCase(Locale.ROOT))) {
            Messages.divider(sender);
            Messages.error(sender, "common.no-permission");
            Messages.divider(sender);
            return true;
        }
        DocumentCommandLogic.IssueArgs parsed = DocumentCommandLogic.parseIssueArgs(args);
        // Type ids are looked up in lower case, so T1 and t1 name the same type.
        String typeId = parsed.typeId().toLowerCase(Locale.ROOT);

        Optional<DocumentType> type = plugin.documentTypes().find(typeId);
        if (type.isEmpty()) {
            Messages.divider(sender);
            Messages.error(sender, "doc.unknown-type", "type", typeId);
            Messages.divider(sender);
            return true;
        }
        // Only exact names of online players resolve. An offline or misspelled target stops here,
        // before anything is written to the repository.
        Player target = Bukkit.getPlayerExact(parsed.targetName());
        if (target == null) {
            Messages.divider(sender);
            Messages.error(sender, "common.player-offline", "player", parsed.targetName());
            Messages.divider(sender);
            return true;
        }

        // The document is created with no field values. When the future completes, the follow-up
        // runs on the server thread: the new document replaces the owner's entry in the in-memory
        // map, the registry is told, and the item goes to the target.
        plugin.documentRepository()
                .issue(type.get(), target.getUniqueId(), sender.getName(), Map.of())
                .thenAccept(document -> Bukkit.getScheduler().runTask(plugin, () -> {
                    plugin.documents().put(target.getUniqueId(), document);
                    plugin.registry().documentIssued(document);
                    DocumentItem.give(plugin, target, type.get(), document);
                    Messages.divider(sender);
                    Messages.withCopyableId(sender, "doc.issued", document.id(), "type", type.get().name(), "player", target.getName(), "number", document.number());
                    Messages.divider(sender);
                }))
                .exceptionally(failure -> reportFailure(sender, failure));
        return true;
    }

    private boolean item(CommandSender sender, String[] args) {
        // Uses the same per-type permission node as issue.
        if (!sender.hasPermission("calnoro.doc." + firstArgOrThrow(args).toLowerCase(Locale.ROOT))) {
            Messages.divider(sender);
            Messages.error(sender, "common.no-permission");
            Messages.divider(sender);
            return true;
        }
        DocumentCommandLogic.IssueArgs parsed = DocumentCommandLogic.parseItemArgs(args);
        String typeId = parsed.typeId().toLowerCase(Locale.ROOT);

        Optional<DocumentType> type = plugin.documentTypes().find(typeId);
        if (type.isEmpty()) {
            Messages.divider(sender);
            Messages.error(sender, "doc.unknown-type", "type", typeId);
            Messages.divider(sender);
            return true;
        }
        Player target = Bukkit.getPlayerExact(parsed.targetName());
        if (target == null) {
            Messages.divider(sender);
            Messages.error(sender, "common.player-offline", "player", parsed.targetName());
            Messages.divider(sender);
            return true;
        }

        // Unlike issue, nothing is created here. Only an existing ACTIVE document of this type is
        // looked up and its item handed out again, so documents in any other status count as
        // absent.
        plugin.documentRepository()
                .byOwnerAndType(target.getUniqueId(), typeId, DocumentStatus.ACTIVE)
                .thenAccept(existing -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (existing.isEmpty()) {
                        Messages.divider(sender);
                        Messages.error(sender, "doc.no-active-document", "player", target.getName(), "type", type.get().name());
                        Messages.divider(sender);
                        return;
                    }
                    DocumentItem.give(plugin, target, type.get(), existing.get());
                    Messages.divider(sender);
                    Messages.success(sender, "doc.item-reissued", "type", type.get().name(), "player", target.getName());
                    Messages.divider(sender);
                }))
                .exceptionally(failure -> reportFailure(sender, failure));
        return true;
    }

    private boolean revoke(CommandSender sender, String[] args) {
        // Revocation needs the single node calnoro.revoke, whatever the document's type.
        if (!sender.hasPermission("calnoro.revoke")) {
            Messages.divider(sender);
            Messages.error(sender, "common.no-permission");
            Messages.divider(sender);
            return true;
        }
        String documentId = DocumentCommandLogic.parseRevokeArgs(args);

        // The status is changed first and the document is then read back by id, so the cached copy
        // and the registry event carry the stored state. If the status did not change,
        // change.changed() is false and only the previous status is reported, leaving the cache
        // and registry untouched.
        plugin.documentRepository()
                .setStatus(documentId, DocumentStatus.REVOKED)
                .thenCompose(change -> plugin.documentRepository().byId(documentId)
                        .thenAccept(document -> Bukkit.getScheduler().runTask(plugin, () -> {
                            Messages.divider(sender);
                            if (change.changed()) {
                                // If the read-back finds no document, only the success message is
                                // sent.
                                document.ifPresent(d -> {
                                    plugin.documents().put(d.owner(), d);
                                    plugin.registry().documentRevoked(d, change.previous());
                                });
                                Messages.withCopyableId(sender, "doc.revoked", documentId);
                            } else {
                                Messages.info(sender, "doc.already-status", "status", String.valueOf(change.previous()));
                            }
                            Messages.divider(sender);
                        })))
                .exceptionally(failure -> reportFailure(sender, failure));
        return true;
    }

    private boolean set(CommandSender sender, String[] args) {
        // Parsing runs before the permission check because the type is the second word of set,
        // after the player name. A short argument list therefore reports usage even to senders
        // without the permission.
        DocumentCommandLogic.SetArgs parsed = DocumentCommandLogic.parseSetArgs(args);
        String typeId = parsed.typeId().toLowerCase(Locale.ROOT);

        if (!sender.hasPermission("calnoro.doc." + typeId)) {
            Messages.divider(sender);
            Messages.error(sender, "common.no-permission");
            Messages.divider(sender);
            return true;
        }
        Optional<DocumentType> type = plugin.documentTypes().find(typeId);
        if (type.isEmpty()) {
            Messages.divider(sender);
            Messages.error(sender, "doc.unknown-type", "type", typeId);
            Messages.divider(sender);
            return true;
        }
        // Field keys are passed as typed, unlike the lower-cased type id.
        Optional<FieldDefinition> field = type.get().field(parsed.fieldKey());
        if (field.isEmpty()) {
            Messages.divider(sender);
            Messages.error(sender, "doc.unknown-field", "type", type.get().name(), "field", parsed.fieldKey());
            Messages.divider(sender);
            return true;
        }
        Player target = Bukkit.getPlayerExact(parsed.targetName());
        if (target == null) {
            Messages.divider(sender);
            Messages.error(sender, "common.player-offline", "player", parsed.targetName());
            Messages.divider(sender);
            return true;
        }

        // The value is converted before any repository call. Invalid input is therefore rejected
        // with the converter's message, and nothing is written.
        FieldValue value;
        try {
            value = fieldValueCodec.parse(
                    field.get(),
                    PlayerReferenceResolver.resolve(field.get(), parsed.rawValue())
            );
        } catch (FieldValueException e) {
            Messages.divider(sender);
            Messages.errorRaw(sender, e.getMessage());
            Messages.divider(sender);
            return true;
        }

        // A one-element array lets the thenCompose stage pass the field's previous value to the
        // later thenAccept stage, because lambdas may only capture effectively final locals. The
        // later stage reads it only after the earlier one has written it.
        final FieldValue[] previousHolder = new FieldValue[1];

        plugin.documentRepository()
                .byOwnerAndType(target.getUniqueId(), typeId, DocumentStatus.ACTIVE)
                .thenCompose(existing -> {
                    // A null result stands for no active document and is tested as updated == null
                    // below.
                    if (existing.isEmpty()) {
                        return CompletableFuture.completedFuture(null);
                    }
                    previousHolder[0] = existing.get().values().get(field.get().key());
                    // All existing values are copied in order and only this field is replaced,
                    // e.g. {f1=a, f2=b} with f1 set to c becomes {f1=c, f2=b}.
                    Map<String, FieldValue> merged = new LinkedHashMap<>(existing.get().values());
                    merged.put(field.get().key(), value);
                    return plugin.documentRepository().updateValues(existing.get().id(), merged);
                })
                .thenAccept(updated -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (updated == null) {
                        Messages.divider(sender);
                        Messages.error(sender, "doc.no-active-document", "player", target.getName(), "type", type.get().name());
                        Messages.divider(sender);
                        return;
                    }
                    plugin.documents().put(target.getUniqueId(), updated);
                    // The event gets both the old value, null when the field had no entry, and the
                    // new one.
                    plugin.registry().documentFieldChanged(updated, field.get().key(), previousHolder[0], value);
                    Messages.divider(sender);
                    Messages.success(sender, "doc.field-updated", "field", field.get().name(), "type", type.get().name(),
                            "player", target.getName(), "value", Messages.escape(parsed.rawValue()));
                    Messages.divider(sender);
                }))
                .exceptionally(failure -> reportFailure(sender, failure));
        return true;
    }

    private boolean info(CommandSender sender, String[] args) {
        // Listing another player's documents needs calnoro.admin. The player must be online,
        // because the owner UUID comes from the live Player.
        if (!sender.hasPermission("calnoro.admin")) {
            Messages.divider(sender);
            Messages.error(sender, "common.no-permission");
            Messages.divider(sender);
            return true;
        }
        if (args.length < 1) {
            Messages.divider(sender);
            Messages.info(sender, "doc.usage.info");
            Messages.divider(sender);
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            Messages.divider(sender);
            Messages.error(sender, "common.player-offline", "player", args[0]);
            Messages.divider(sender);
            return true;
        }

        plugin.documentRepository()
                .byOwner(target.getUniqueId())
                .thenAccept(documents -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (documents.isEmpty()) {
                        Messages.divider(sender);
                        Messages.info(sender, "doc.no-documents-other", "player", target.getName());
                        Messages.divider(sender);
                        return;
                    }
                    Messages.divider(sender);
                    Messages.info(sender, "doc.documents-header", "player", target.getName());
                    for (Document document : documents) {
                        // Each line carries the document id in copyable form; typeName falls back
                        // to the raw type id when the type is not found.
                        Messages.withCopyableId(sender, "doc.document-line", document.id(),
                                "type", typeName(document.type()),
                                "number", document.number(),
                                "status", String.valueOf(document.status()));
                    }
                    Messages.divider(sender);
                }))
                .exceptionally(failure -> reportFailure(sender, failure));
        return true;
    }

    private boolean inspect(CommandSender sender, String[] args) {
        // inspect only records a request through the inspect service; the target answers later
        // with show or deny.
        if (!sender.hasPermission("calnoro.inspect")) {
            Messages.divider(sender);
            Messages.error(sender, "common.no-permission");
            Messages.divider(sender);
            return true;
        }
        if (!(sender instanceof Player requester)) {
            Messages.divider(sender);
            Messages.error(sender, "common.players-only");
            Messages.divider(sender);
            return true;
        }
        if (args.length < 1) {
            Messages.divider(sender);
            Messages.info(sender, "doc.usage.inspect");
            Messages.divider(sender);
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            Messages.divider(sender);
            Messages.error(sender, "common.player-offline", "player", args[0]);
            Messages.divider(sender);
            return true;
        }
        // Holders of calnoro.inspect.force pass force=true; the inspect service decides what that
        // changes.
        boolean force = sender.hasPermission("calnoro.inspect.force");
        plugin.inspect().requestInspection(requester, target, force);
        return true;
    }

    private boolean own(CommandSender sender) {
        // Only players qualify, because the listing is keyed by the sender's own UUID.
        if (!(sender instanceof Player player)) {
            Messages.divider(sender);
            Messages.error(sender, "common.players-only");
            Messages.divider(sender);
            return true;
        }
        if (!player.hasPermission("calnoro.use")) {
            Messages.divider(sender);
            Messages.error(sender, "common.no-permission");
            Messages.divider(sender);
            return true;
        }
        plugin.documentRepository()
                .byOwner(player.getUniqueId())
                .thenAccept(documents -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (documents.isEmpty()) {
                        Messages.divider(player);
                        Messages.info(player, "doc.no-documents-own");
                        Messages.divider(player);
                        return;
                    }
                    Messages.divider(player);
                    Messages.info(player, "doc.own-header");
                    for (Document document : documents) {
                        // A null expiry is shown as indefinite. Otherwise the instant is formatted
                        // with EXPIRY_FORMAT in the server's default zone.
                        String expiry = document.expiresAt() == null
                                ? Messages.text("doc.expiry-indefinite")
                                : Messages.text("doc.expiry-until", "date",
                                        EXPIRY_FORMAT.format(document.expiresAt().atZone(ZoneId.systemDefault())));
                        Messages.info(player, "doc.own-line",
                                "type", typeName(document.type()),
                                "number", document.number(),
                                "status", String.valueOf(document.status()),
                                "expiry", expiry);
                    }
                    Messages.divider(player);
                }))
                .exceptionally(failure -> reportFailure(sender, failure));
        return true;
    }

    private boolean show(CommandSender sender, String[] args) {
        // show has two modes. With a player name the owner presents their identity document
        // unasked; without one it answers the pending inspection request addressed to the sender.
        if (sender instanceof Player target) {
            if (!target.hasPermission("calnoro.use")) {
                Messages.divider(sender);
                Messages.error(sender, "common.no-permission");
                Messages.divider(sender);
                return true;
            }
            if (args.length >= 1) {
                return showVoluntarily(target, args[0]);
            }

            InspectRequest request = plugin.inspect().pendingFor(target.getUniqueId());
            if (request == null) {
                Messages.divider(sender);
                Messages.error(sender, "doc.no-request");
                Messages.divider(sender);
                return true;
            }
            // The request is accepted and resolved before the requester is looked up. It is thus
            // consumed even when the requester is offline or no identity type is configured, and
            // those cases end without a message.
            request.accept();
            plugin.inspect().resolve(target.getUniqueId());
            Player requester = Bukkit.getPlayer(request.requester());
            Optional<DocumentType> identityType = plugin.documentTypes().identityType();
            if (requester == null || identityType.isEmpty()) {
                return true;
            }
            // Only an ACTIVE identity document can be presented. A missing document is reported to
            // the requester, but a repository failure is reported to the target.
            plugin.documentRepository()
                    .byOwnerAndType(target.getUniqueId(), identityType.get().id(), DocumentStatus.ACTIVE)
                    .thenAccept(document -> Bukkit.getScheduler().runTask(plugin, () -> {
                        if (document.isEmpty()) {
                            Messages.divider(requester);
                            Messages.error(requester, "doc.cannot-present", "player", target.getName());
                            Messages.divider(requester);
                            return;
                        }
                        // Slots are built with the requester as viewer, with category grouping
                        // read from gui.categories-enabled, which defaults to true.
                        List<DocumentSlot> slots = DocumentView.slots(
                                identityType.get(),
                                document.get(),
                                new BukkitViewer(requester),
                                new DocumentAccess(),
                                plugin.getConfig().getBoolean("gui.categories-enabled", true)
                        );
                        requester.openInventory(DocumentInventoryRenderer.render(
                                DocumentInventoryRenderer.title(identityType.get().name(), target.getName()),
                                slots,
                                document.get().issuedAt()
                        ));
                    }))
                    .exceptionally(failure -> reportFailure(target, failure));
            return true;
        }
        Messages.divider(sender);
        Messages.error(sender, "common.players-only");
        Messages.divider(sender);
        return true;
    }

    /**
     * Voluntary presentation needs no pending request: the owner's identity document opens for the
     * named online viewer. The owner is told of success only after the inventory was opened, and
     * missing-document and failure messages go to the owner.
     */
    private boolean showVoluntarily(Player owner, String viewerName) {
        Player viewer = Bukkit.getPlayerExact(viewerName);
        if (viewer == null) {
            Messages.divider(owner);
            Messages.error(owner, "common.player-offline", "player", viewerName);
            Messages.divider(owner);
            return true;
        }
        Optional<DocumentType> identityType = plugin.documentTypes().identityType();
        // Without a configured identity type there is nothing to show, and the command ends
        // silently.
        if (identityType.isEmpty()) {
            return true;
        }
        plugin.documentRepository()
                .byOwnerAndType(owner.getUniqueId(), identityType.get().id(), DocumentStatus.ACTIVE)
                .thenAccept(document -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (document.isEmpty()) {
                        Messages.divider(owner);
                        Messages.error(owner, "doc.no-valid-document");
                        Messages.divider(owner);
                        return;
                    }
                    List<DocumentSlot> slots = DocumentView.slots(
                            identityType.get(),
                            document.get(),
                            new BukkitViewer(viewer),
                            new DocumentAccess(),
                            plugin.getConfig().getBoolean("gui.categories-enabled", true)
                    );
                    viewer.openInventory(DocumentInventoryRenderer.render(
                            DocumentInventoryRenderer.title(identityType.get().name(), owner.getName()),
                            slots,
                            document.get().issuedAt()
                    ));
                    Messages.divider(owner);
                    Messages.success(owner, "doc.presented", "player", viewer.getName());
                    Messages.divider(owner);
                }))
                .exceptionally(failure -> reportFailure(owner, failure));
        return true;
    }

    /**
     * Mirrors the answering path of show. The pending request is denied and resolved, then the
     * requester is told if still online.
     */
    private boolean deny(CommandSender sender, String[] args) {
        if (!(sender instanceof Player target)) {
            Messages.divider(sender);
            Messages.error(sender, "common.players-only");
            Messages.divider(sender);
            return true;
        }
        InspectRequest request = plugin.inspect().pendingFor(target.getUniqueId());
        if (request == null) {
            Messages.divider(sender);
            Messages.error(sender, "doc.no-request");
            Messages.divider(sender);
            return true;
        }
        request.deny();
        plugin.inspect().resolve(target.getUniqueId());
        Player requester = Bukkit.getPlayer(request.requester());
        if (requester != null) {
            Messages.divider(requester);
            Messages.info(requester, "doc.declined", "player", target.getName());
            Messages.divider(requester);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String alias,
            String[] args
    ) {
        // Completion follows argument positions. For issue and item the second word is a type and
        // the third a player; for set the second is a player, the third a type and the fourth a
        // field key, the order parseSetArgs expects.
        if (args.length == 1) {
            return filterStartsWith(SUBCOMMANDS, args[0]);
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "issue", "item" -> filterStartsWith(typeIds(), args[1]);
                case "inspect", "show", "deny", "info", "set" -> filterStartsWith(onlinePlayerNames(), args[1]);
                default -> List.of();
            };
        }
        if (args.length == 3) {
            if (args[0].equalsIgnoreCase("issue") || args[0].equalsIgnoreCase("item")) {
                return filterStartsWith(onlinePlayerNames(), args[2]);
            }
            if (args[0].equalsIgnoreCase("set")) {
                return filterStartsWith(typeIds(), args[2]);
            }
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("set")) {
            // An unknown type in the third word yields no field suggestions.
            Optional<DocumentType> type = plugin.documentTypes().find(args[2].toLowerCase(Locale.ROOT));
            if (type.isEmpty()) {
                return List.of();
            }
            List<String> fieldKeys = type.get().fields().stream().map(FieldDefinition::key).toList();
            return filterStartsWith(fieldKeys, args[3]);
        }
        return List.of();
    }

    private List<String> typeIds() {
        return plugin.documentTypes().all().stream().map(DocumentType::id).toList();
    }

    /**
     * Falls back to the raw id when the type is not configured, so listings still show something.
     */
    private String typeName(String typeId) {
        return plugin.documentTypes().find(typeId).map(DocumentType::name).orElse(typeId);
    }

    private static List<String> onlinePlayerNames() {
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    /**
     * A case-insensitive prefix test that keeps each option's own casing, e.g. prefix IN keeps
     * info and inspect. An empty prefix keeps every option.
     */
    private static List<String> filterStartsWith(List<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }

    /**
     * Used only to build the permission node in issue and item, where the type is the first word.
     */
    private String firstArgOrThrow(String[] args) {
        if (args.length < 1) {
            throw new CommandUsageException("Использование: /doc issue <тип> <игрок>");
        }
        return args[0];
    }

    /**
     * Drops the subcommand word. Callers must pass at least one element, because an empty array
     * would give a negative length.
     */
    private static String[] slice(String[] args) {
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        return rest;
    }

    /**
     * Futures wrap the real exception in CompletionException, so the cause is unwrapped to show
     * its message. A cause without a message is shown by its simple class name. The output is
     * scheduled because this handler may run on whatever thread failed the future.
     */
    private Void reportFailure(CommandSender sender, Throwable failure) {
        Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause() : failure;
        String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
        Bukkit.getScheduler().runTask(plugin, () -> {
            Messages.divider(sender);
            Messages.errorRaw(sender, message);
            Messages.divider(sender);
        });
        return null;
    }
}
