/*
 * Listens for deaths and respawns and acts on exactly one of them, depending on death.mode, which
 * is read again on every event. In restore mode, death looks up the owner's active identity
 * document and sets it to REVOKED. In auto mode, respawn looks it up and gives a new item on the
 * main thread if the inventory lacks one with that document id. Both lookups are asynchronous, and
 * a failure is only logged.
 */
package dev.calnoro.citizen;

import dev.calnoro.CalnoroPlugin;
import dev.calnoro.document.Document;
import dev.calnoro.document.DocumentStatus;
import dev.calnoro.document.DocumentType;
import dev.calnoro.item.DocumentItem;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Поведение идентификационного документа при смерти гражданина. Настраивается death.mode:
 * <ul>
 *   <li>{@code auto}    (по умолчанию) — после возрождения игроку повторно выдаётся
 *       предмет-документ, если его нет в инвентаре.</li>
 *   <li>{@code restore} — при смерти действующий документ аннулируется.</li>
 * </ul>
 */
public final class DeathListener implements Listener {

    private final CalnoroPlugin plugin;

    public DeathListener(CalnoroPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // Each mode has exactly one handler: a non-RESTORE mode returns here, and a non-AUTO mode
        // returns in onRespawn.
        if (mode() != Mode.RESTORE) return; // auto — предмет восстанавливается при возрождении
        Optional<DocumentType> identityOpt = plugin.documentTypes().identityType();
        if (identityOpt.isEmpty()) return;
        Player dead = event.getEntity();
        // When there is no active document, the chain completes with null and no status change is
        // made.
        plugin.documentRepository()
                .byOwnerAndType(dead.getUniqueId(), identityOpt.get().id(), DocumentStatus.ACTIVE)
                .thenCompose(opt -> opt.isEmpty()
                        ? CompletableFuture.completedFuture(null)
                        : plugin.documentRepository().setStatus(opt.get().id(), DocumentStatus.REVOKED).thenApply(c -> null))
                .exceptionally(throwable -> {
                    plugin.getLogger().log(Level.WARNING,
                            "Не удалось аннулировать паспорт при смерти " + dead.getName(), throwable);
                    return null;
                });
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (mode() != Mode.AUTO) return; // restore — документ аннулируется при смерти
        Optional<DocumentType> identityOpt = plugin.documentTypes().identityType();
        if (identityOpt.isEmpty()) return;
        Player player = event.getPlayer();
        DocumentType type = identityOpt.get();
        // Only an active document is re-given; a revoked or missing one leads to no item.
        plugin.documentRepository()
                .byOwnerAndType(player.getUniqueId(), type.id(), DocumentStatus.ACTIVE)
                .thenAccept(opt -> opt.ifPresent(doc -> reissueItemIfMissing(player, type, doc)))
                .exceptionally(throwable -> {
                    plugin.getLogger().log(Level.WARNING,
                            "Не удалось проверить предмет-паспорт при возрождении " + player.getName(), throwable);
                    return null;
                });
    }

    /** Проверка инвентаря — только в главном потоке. Если предмета нет — выдать новый. */
    private void reissueItemIfMissing(Player player, DocumentType type, Document document) {
        // The lookup callback is not assumed to be on the main thread, so the inventory check and
        // the give are scheduled with runTask.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Matching is by document id, so an item for a different document does not count as
            // present.
            if (!DocumentItem.hasItem(plugin, player.getInventory(), document.id())) {
                DocumentItem.give(plugin, player, type, document);
            }
        });
    }

    /**
     * Config values match these names regardless of case and surrounding spaces.
     */
    private enum Mode { AUTO, RESTORE }

    private Mode mode() {
        // When the key is absent, the default "auto" is used; " Restore " trims and uppercases to
        // RESTORE.
        String raw = plugin.getConfig().getString("death.mode", "auto");
        try {
            return Mode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // An unknown value is warned about on every death or respawn event, because the mode
            // is not cached.
            plugin.getLogger().warning("Неизвестный death.mode «" + raw + "» — используется auto.");
            return Mode.AUTO;
        }
    }
}
