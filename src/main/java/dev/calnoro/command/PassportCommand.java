/*
 * Shows the sender's active identity document as an inventory, or starts the passport wizard when
 * the first argument is "fill". Only players with calnoro.use get past the guards. The identity
 * type comes from the configured document types, and the document is looked up asynchronously
 * through the repository. Its result is moved back onto the main thread before any message or
 * inventory is touched. One DocumentAccess is passed to the view builder on every render.
 */
package dev.calnoro.command;

import dev.calnoro.CalnoroPlugin;
import dev.calnoro.bukkit.BukkitViewer;
import dev.calnoro.bukkit.Messages;
import dev.calnoro.document.DocumentAccess;
import dev.calnoro.document.DocumentStatus;
import dev.calnoro.document.DocumentType;
import dev.calnoro.gui.DocumentInventoryRenderer;
import dev.calnoro.gui.DocumentSlot;
import dev.calnoro.gui.DocumentView;
import dev.calnoro.wizard.PassportWizardListener;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class PassportCommand implements CommandExecutor, TabCompleter {
    private static final List<String> SUBCOMMANDS = List.of("fill");
    private final CalnoroPlugin plugin;
    /**
     * One instance per command object, shared by every view this command builds.
     */
    private final DocumentAccess access = new DocumentAccess();

    public PassportCommand(CalnoroPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders such as the console are turned away first, because both branches
        // below need a player's UUID and inventory.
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
        // "fill" is matched ignoring case; any other argument falls through to opening the
        // passport, so "/passport foo" acts like "/passport".
        if (args.length > 0 && args[0].equalsIgnoreCase("fill")) {
            return fill(player);
        }

        Optional<DocumentType> identityType = plugin.documentTypes().identityType();
        // Without a type marked as the identity type there is nothing to look up, and the
        // repository is never queried.
        if (identityType.isEmpty()) {
            Messages.divider(player);
            Messages.error(player, "passport.no-type");
            Messages.divider(player);
            return true;
        }
        // Only ACTIVE documents count. The callback reschedules its work with runTask because
        // Bukkit player and inventory calls belong on the main thread, not on the thread that
        // completes the lookup.
        plugin.documentRepository().byOwnerAndType(player.getUniqueId(), identityType.get().id(),
                DocumentStatus.ACTIVE).thenAccept(document -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (document.isEmpty()) {
                Messages.divider(player);
                Messages.info(player, "passport.none");
                Messages.divider(player);
                return;
            }
            // Category grouping is on when gui.categories-enabled is missing from the config.
            List<DocumentSlot> slots = DocumentView.slots(identityType.get(), document.get(),
                    new BukkitViewer(player), access,
                    plugin.getConfig().getBoolean("gui.categories-enabled", true));
            // The title is built from the type name and the player's name, and the renderer also
            // gets the document's issue time.
            player.openInventory(DocumentInventoryRenderer.render(
                    DocumentInventoryRenderer.title(identityType.get().name(), player.getName()), slots,
                    document.get().issuedAt()));
        })).exceptionally(failure -> {
            Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
            String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Messages.divider(player);
                Messages.errorRaw(player, message);
                Messages.divider(player);
            });
            return null;
        });
        // Returns as soon as the lookup is scheduled; the player's reply arrives later from the
        // callback.
        return true;
    }

    private boolean fill(Player player) {
        PassportWizardListener wizard = plugin.wizardListener();
        // A null wizard listener means the wizard cannot run, so the player gets an error instead.
        if (wizard == null) {
            Messages.divider(player);
            Messages.error(player, "passport.wizard-unavailable");
            Messages.divider(player);
            return true;
        }
        // The wizard is keyed by the player's UUID and either starts a new session or continues an
        // existing one.
        wizard.startOrResume(player.getUniqueId());
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String lower = args[0].toLowerCase(Locale.ROOT);
            return SUBCOMMANDS.stream().filter(option -> option.startsWith(lower)).toList();
        }
        return List.of();
    }
}
