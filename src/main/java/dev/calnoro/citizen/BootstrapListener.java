/*
 * Runs on each player join. It finds or creates the citizen, reports new citizens to the registry
 * or refreshes a changed nick, then auto-issues the identity document. After that pipeline
 * finishes, it hands over the item for a newly issued document, calls the callback, fills the
 * document cache and reports documents that expired while the player was away. Future callbacks
 * are not assumed to run on the main thread, so steps that touch players or the registry are
 * scheduled with runTask. The cache entry added at join is removed at quit.
 */
package dev.calnoro.citizen;

import dev.calnoro.bukkit.Messages;
import dev.calnoro.document.Document;
import dev.calnoro.document.DocumentRepository;
import dev.calnoro.document.DocumentTypeRegistry;
import dev.calnoro.document.PlayerDocumentCache;
import dev.calnoro.item.DocumentItem;
import dev.calnoro.registry.RegistryWriter;

import java.time.Instant;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/** При входе игрока гарантирует существование гражданина и идентификационного документа. */
public final class BootstrapListener implements Listener {

    private final Plugin plugin;
    private final CitizenRepository citizens;
    private final CitizenBootstrap bootstrap;
    private final DocumentTypeRegistry documentTypes;
    private final DocumentRepository documentRepository;
    private final PlayerDocumentCache documents;
    private final RegistryWriter registry;
    /** Что сделать после создания/подтверждения гражданина. */
    private final Consumer<UUID> onBootstrapped;

    public BootstrapListener(Plugin plugin, CitizenRepository citizens, CitizenBootstrap bootstrap,
                             DocumentTypeRegistry documentTypes, DocumentRepository documentRepository,
                             PlayerDocumentCache documents, RegistryWriter registry, Consumer<UUID> onBootstrapped) {
        this.plugin = plugin;
        this.citizens = citizens;
        this.bootstrap = bootstrap;
        this.documentTypes = documentTypes;
        this.documentRepository = documentRepository;
        this.documents = documents;
        this.registry = registry;
        this.onBootstrapped = onBootstrapped;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        String name = event.getPlayer().getName();
        // Taken before findOrCreate, so a row inserted by this call carries createdAt at or after
        // this instant, while an older row is strictly before it.
        Instant joinedAt = Instant.now();
        citizens.findOrCreate(uuid, name)
                .thenCompose(citizen -> {
                    // создан этим входом — запись моложе самого входа
                    if (!citizen.createdAt().isBefore(joinedAt)) {
                        // Registry notification happens on the main thread; a returning citizen
                        // never reaches this branch.
                        Bukkit.getScheduler().runTask(plugin, () -> registry.citizenCreated(uuid));
                    } else if (!name.equals(citizen.lastKnownName())) {
                        // Not chained into the pipeline: bootstrap goes on without waiting for the
                        // rename.
                        citizens.updateLastKnownName(uuid, name);
                    }
                    // Yields the newly issued document, or empty when an active one already exists
                    // or no identity type is configured.
                    return bootstrap.bootstrapAuto(uuid);
                })
                .whenComplete((issued, throwable) -> {
                    // A failure in findOrCreate or bootstrapAuto stops everything after this
                    // point: no callback, no cache load and no expiry notice for this join.
                    if (throwable != null) {
                        plugin.getLogger().log(Level.WARNING, "Не удалось создать гражданина/документ при входе " + name, throwable);
                        return;
                    }
                    // Only a document issued during this join produces an item; existing documents
                    // are not handed out again here.
                    issued.ifPresent(doc -> Bukkit.getScheduler().runTask(plugin, () -> {
                        plugin.getLogger().info("Выдан документ «" + doc.type() + "» новому гражданину " + name);
                        // выдать физический предмет-документ
                        documentTypes.identityType().ifPresent(docType -> {
                            // The player may have left before the scheduled task ran.
                            Player player = Bukkit.getPlayer(uuid);
                            if (player != null) DocumentItem.give(plugin, player, docType, doc);
                        });
                    }));
                    // Runs on whatever thread completed the future, and also when nothing was
                    // issued.
                    onBootstrapped.accept(uuid);
                    loadDocuments(uuid);
                    notifyExpiredSinceLastVisit(uuid);
                });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Together with the online check in loadDocuments, this keeps the cache limited to players
        // who are online.
        documents.remove(event.getPlayer().getUniqueId());
    }

    private void loadDocuments(UUID uuid) {
        // Кэш заполняется в главном потоке и только пока игрок в сети: загрузка, закончившаяся
        // после выхода, не оставляет записи.
        documentRepository.byOwner(uuid).thenAccept(listed -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (Bukkit.getPlayer(uuid) != null) documents.load(uuid, listed);
        }));
    }

    /** Гражданин заходит: сообщить об истёкших без уведомления документах и пометить их уведомлёнными. */
    private void notifyExpiredSinceLastVisit(UUID uuid) {
        documentRepository.unnotifiedExpired(uuid).thenAccept(expired -> {
            // Nothing is scheduled when there is nothing to report.
            if (expired.isEmpty()) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) Messages.divider(player);
                for (Document doc : expired) {
                    if (player != null) {
                        Messages.info(player, "expiration.notice", "type", doc.type(), "number", doc.number());
                        // Marking happens only while the player is online, so a player who left
                        // before this task ran is shown the same documents on the next join.
                        documentRepository.markExpiryNotified(doc.id());
                    }
                }
                if (player != null) Messages.divider(player);
            });
        }).exceptionally(throwable -> {
            plugin.getLogger().log(Level.WARNING, "Не удалось проверить истёкшие документы при входе " + uuid, throwable);
            return null;
        });
    }
}
