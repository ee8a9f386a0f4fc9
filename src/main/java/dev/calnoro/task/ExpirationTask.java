/*
 * Bukkit task that asks the document repository to mark documents expired as of now. Then, on the
 * server main thread, it writes each expired document into the in-memory documents cache and
 * notifies the registry.
 */
package dev.calnoro.task;

import dev.calnoro.CalnoroPlugin;
import dev.calnoro.document.Document;

import java.time.Instant;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

/** Фоновая задача истечения сроков действия документов. */
public final class ExpirationTask extends BukkitRunnable {

    private final CalnoroPlugin plugin;

    public ExpirationTask(CalnoroPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // The completion callback may run off the main thread, so the cache and registry work is
        // deferred to runTask. On failure, expired is null, hence the early return.
        this.plugin.documentRepository().markExpired(Instant.now()).whenComplete((expired, failure) -> {
            if (failure != null) {
                this.plugin.getLogger().log(Level.WARNING,
                        "Фоновая задача истечения сроков упала", failure);
                return;
            }
            if (expired.isEmpty()) {
                return;
            }

            Bukkit.getScheduler().runTask(this.plugin, () -> {
                for (Document document : expired) {
                    // The cache is updated before the event fires so listeners see the expired
                    // state.
                    this.plugin.documents().put(document.owner(), document);
                    this.plugin.registry().documentExpired(document);
                }
            });
        });
    }
}
