/*
 * Reacts to a main-hand right click with a tagged document item. It cancels the normal interaction
 * and loads the document asynchronously from the repository. It then returns to the main thread to
 * resolve the type, owner name and slots and to open the rendered inventory. A missing document or
 * unknown type is reported to the player instead.
 */
package dev.calnoro.item;

import dev.calnoro.CalnoroPlugin;
import dev.calnoro.bukkit.BukkitViewer;
import dev.calnoro.bukkit.Messages;
import dev.calnoro.document.DocumentAccess;
import dev.calnoro.document.DocumentType;
import dev.calnoro.gui.DocumentInventoryRenderer;
import dev.calnoro.gui.DocumentSlot;
import dev.calnoro.gui.DocumentView;

import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/** Right-click with a document item opens that document's read-window. */
public final class DocumentItemInteractListener implements Listener {

    private final CalnoroPlugin plugin;
    /**
     * One DocumentAccess instance serves every event this listener handles.
     */
    private final DocumentAccess access = new DocumentAccess();

    public DocumentItemInteractListener(CalnoroPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // The event fires once per hand; skipping the off hand stops the window opening twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Optional<String> documentId = DocumentItem.documentId(plugin, event.getItem());
        if (documentId.isEmpty()) {
            return;
        }
        // Cancelled before the asynchronous lookup, so the item's normal use never happens, even
        // when the lookup later finds nothing.
        event.setCancelled(true);
        Player player = event.getPlayer();

        // The lookup callback may complete off the main thread, so runTask moves the remaining
        // work, which uses the server API, back to the main thread.
        plugin.documentRepository().byId(documentId.get()).thenAccept(document ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (document.isEmpty()) {
                        Messages.error(player, "item.not-found");
                        return;
                    }
                    Optional<DocumentType> type = plugin.documentTypes()
                            .find(document.get().type());
                    if (type.isEmpty()) {
                        Messages.error(player, "item.unknown-type",
                                "type", document.get().type());
                        return;
                    }
                    // An owner the server has never seen may have no name; the title then uses the
                    // viewing player's name.
                    String ownerName = Bukkit.getOfflinePlayer(document.get().owner()).getName();
                    if (ownerName == null) {
                        ownerName = player.getName();
                    }
                    // Category grouping in the window is on unless the config disables it.
                    List<DocumentSlot> slots = DocumentView.slots(type.get(), document.get(),
                            new BukkitViewer(player), access,
                            plugin.getConfig().getBoolean("gui.categories-enabled", true));
                    player.openInventory(DocumentInventoryRenderer.render(
                            DocumentInventoryRenderer.title(type.get().name(), ownerName),
                            slots, document.get().issuedAt()));
                })).exceptionally(failure -> {
                    Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
                    String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
                    Bukkit.getScheduler().runTask(plugin, () -> Messages.errorRaw(player, message));
                    return null;
                });
    }
}
