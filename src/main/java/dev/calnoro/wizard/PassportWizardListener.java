package dev.calnoro.wizard;

import dev.calnoro.CalnoroPlugin;
import dev.calnoro.bukkit.Messages;
import dev.calnoro.bukkit.PlayerReferenceResolver;
import dev.calnoro.document.DocumentStatus;
import dev.calnoro.document.DocumentType;
import dev.calnoro.document.FieldDefinition;
import dev.calnoro.document.FieldType;
import dev.calnoro.document.FieldValue;
import dev.calnoro.document.FieldValueCodec;
import dev.calnoro.document.FieldValueException;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Walks a player through filling their passport one field at a time in chat.
 * Advances after every answer (by calling {@link #startOrResume} again) until
 * no empty field is left or the player goes offline.
 *
 * <p>Answers are intercepted in {@link AsyncChatEvent}: the message is cancelled
 * before broadcast and the rest of the work hops back to the main thread.
 */
public final class PassportWizardListener implements Listener {

    private final CalnoroPlugin plugin;
    private final FieldValueCodec codec = new FieldValueCodec();

    // Field a player is currently being asked about; a player in the map is in the chat wizard.
    private final Map<UUID, FieldDefinition> pendingField = new ConcurrentHashMap<>();
    // Fields a player asked to skip during this session, so the next field does not repeat the question
    // immediately; in-memory only, so a relog starts the wizard over with nothing skipped.
    private final Map<UUID, Set<String>> skippedThisSession = new ConcurrentHashMap<>();

    public PassportWizardListener(CalnoroPlugin plugin) {
        this.plugin = plugin;
    }

    /** If the passport exists but a required field is still empty, shows a hint. */
    public void hintIfIncomplete(UUID uuid) {
        Optional<DocumentType> identityType = plugin.documentTypes().identityType();
        if (identityType.isEmpty()) {
            return;
        }
        DocumentType type = identityType.get();
        // Optional fields don't count as "unfilled".
        Set<String> optionalKeys = type.fields().stream()
                .filter(FieldDefinition::optional)
                .map(FieldDefinition::key)
                .collect(Collectors.toSet());
        plugin.documentRepository().byOwnerAndType(uuid, type.id(), DocumentStatus.ACTIVE)
                .thenAccept(document -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (document.isEmpty()) {
                        return;
                    }
                    PassportWizard.nextField(type, document.get().values(), optionalKeys).ifPresent(field -> {
                        Player player = Bukkit.getPlayer(uuid);
                        if (player != null) {
                            Messages.divider(player);
                            Messages.info(player, "wizard.hint");
                            Messages.divider(player);
                        }
                    });
                }))
                .exceptionally(failure -> reportFailure(uuid, failure));
    }

    /** Starts (or resumes) the wizard: asks the next empty field or, if there is none, says goodbye. */
    public void startOrResume(UUID uuid) {
        Optional<DocumentType> identityType = plugin.documentTypes().identityType();
        if (identityType.isEmpty()) {
            return;
        }
        DocumentType type = identityType.get();
        plugin.documentRepository().byOwnerAndType(uuid, type.id(), DocumentStatus.ACTIVE)
                .thenAccept(document -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (document.isEmpty()) {
                        pendingField.remove(uuid);
                        return;
                    }
                    Set<String> skipped = skippedThisSession.getOrDefault(uuid, Set.of());
                    PassportWizard.nextField(type, document.get().values(), skipped)
                            .ifPresentOrElse(field -> ask(uuid, field), () -> finish(uuid));
                }))
                .exceptionally(failure -> reportFailure(uuid, failure));
    }

    private void ask(UUID uuid, FieldDefinition field) {
        pendingField.put(uuid, field);
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) {
            return;
        }
        Component message = Messages.prefixed(Messages.parse(Messages.text("wizard.ask", "field", field.name())));
        for (String option : enumOptions(field)) {
            message = message.appendSpace().append(suggestButton(option,
                    Messages.text("wizard.option-button", "value", option), "wizard.option-hover"));
        }
        message = message.appendSpace().append(suggestButton(PassportWizard.SKIP_KEYWORD,
                Messages.text("wizard.skip-button"), "wizard.skip-hover"));
        Messages.divider(player);
        player.sendMessage(message);
        Messages.divider(player);
    }

    /** Option values to show as buttons — only for {@code ENUM} fields, where the choice set is fixed. */
    private static List<String> enumOptions(FieldDefinition field) {
        return field.type() == FieldType.ENUM ? field.values() : List.of();
    }

    private static Component suggestButton(String value, String label, String hoverKey) {
        return Messages.parse(label)
                .clickEvent(ClickEvent.suggestCommand(value))
                .hoverEvent(HoverEvent.showText(Messages.parse(Messages.text(hoverKey))));
    }

    private void finish(UUID uuid) {
        pendingField.remove(uuid);
        skippedThisSession.remove(uuid);
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            Messages.divider(player);
            Messages.success(player, "wizard.done");
            Messages.divider(player);
        }
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        FieldDefinition field = pendingField.get(uuid);
        if (field == null) {
            return;
        }
        event.setCancelled(true);
        String raw = PlainTextComponentSerializer.plainText().serialize(event.message());
        Bukkit.getScheduler().runTask(plugin, () -> handleAnswer(uuid, field, raw));
    }

    private void handleAnswer(UUID uuid, FieldDefinition field, String raw) {
        // Skipping only hides the field for the current session — nothing is written,
        // and the wizard will ask for it again in a later session.
        if (PassportWizard.isSkip(raw)) {
            skippedThisSession.computeIfAbsent(uuid, key -> ConcurrentHashMap.newKeySet()).add(field.key());
            startOrResume(uuid);
            return;
        }
        Player player = Bukkit.getPlayer(uuid);
        FieldValue parsed;
        try {
            parsed = codec.parse(field, PlayerReferenceResolver.resolve(field, raw));
        } catch (FieldValueException e) {
            // Wrong input — stay on the same field
            if (player != null) {
                Messages.divider(player);
                Messages.errorRaw(player, e.getMessage());
                Messages.divider(player);
            }
            return;
        }
        Optional<DocumentType> identityType = plugin.documentTypes().identityType();
        if (identityType.isEmpty()) {
            return;
        }
        DocumentType type = identityType.get();
        plugin.documentRepository().byOwnerAndType(uuid, type.id(), DocumentStatus.ACTIVE)
                .thenCompose(document -> {
                    if (document.isEmpty()) {
                        return CompletableFuture.completedFuture(null);
                    }
                    FieldValue previous = document.get().values().get(field.key());
                    Map<String, FieldValue> merged = new LinkedHashMap<>(document.get().values());
                    merged.put(field.key(), parsed);
                    return plugin.documentRepository().updateValues(document.get().id(), merged)
                            .thenApply(updated -> {
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    plugin.documents().put(uuid, updated);
                                    plugin.registry().documentFieldChanged(updated, field.key(), previous, parsed);
                                });
                                return null;
                            });
                })
                .thenRun(() -> Bukkit.getScheduler().runTask(plugin, () -> startOrResume(uuid)))
                .exceptionally(failure -> reportFailure(uuid, failure));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        pendingField.remove(uuid);
        skippedThisSession.remove(uuid);
    }

    private Void reportFailure(UUID uuid, Throwable failure) {
        Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause() : failure;
        String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                Messages.divider(player);
                Messages.errorRaw(player, message);
                Messages.divider(player);
            }
        });
        return null;
    }
}
