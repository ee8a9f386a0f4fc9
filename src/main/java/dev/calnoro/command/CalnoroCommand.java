/*
 * Handles the admin command. It checks one permission first, takes the subcommand from the first
 * argument (help when there is none), and sends it to a private handler that writes its messages
 * between two dividers. Reload re-reads the config and messages, diagnostics reports the running
 * state, and update hands off to the plugin's update check. Tab completion offers the subcommand
 * names by prefix. Every path returns true, so the server never falls back to the command's
 * registered usage text.
 */
package dev.calnoro.command;

import dev.calnoro.CalnoroPlugin;
import dev.calnoro.bukkit.Messages;
import dev.calnoro.document.DocumentType;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class CalnoroCommand implements CommandExecutor, TabCompleter {
    /**
     * Tab completion lists matches in this order; keep it in step with the switch in onCommand, or
     * a completed name would fall through to the usage error.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "diagnostics", "help", "update");
    private final CalnoroPlugin plugin;

    public CalnoroCommand(CalnoroPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before any argument is read, so a sender without the permission gets the same
        // denial whether or not the subcommand exists.
        if (!sender.hasPermission("calnoro.admin")) {
            Messages.divider(sender);
            Messages.error(sender, "common.no-permission");
            Messages.divider(sender);
            return true;
        }
        // Locale.ROOT keeps the case conversion independent of the server locale, so "RELOAD"
        // always becomes "reload" and matches its case.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "help";
        return switch (sub) {
            case "reload" -> reload(sender);
            case "diagnostics" -> diagnostics(sender);
            case "help" -> help(sender);
            case "update" -> update(sender);
            // An unknown subcommand gets a framed usage error but still yields true, so that error
            // is the only reply.
            default -> {
                Messages.divider(sender);
                Messages.error(sender, "calnoro.usage");
                Messages.divider(sender);
                yield true;
            }
        };
    }

    private boolean reload(CommandSender sender) {
        // Both reloads run one after the other before the confirmation is sent.
        plugin.reloadConfig();
        plugin.reloadMessages();
        Messages.divider(sender);
        Messages.success(sender, "calnoro.reloaded");
        Messages.divider(sender);
        return true;
    }

    private boolean diagnostics(CommandSender sender) {
        // A copy is taken so the count and the joined id list below are built from the same
        // snapshot.
        List<DocumentType> types = List.copyOf(plugin.documentTypes().all());
        boolean placeholderApi = plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
        Messages.divider(sender);
        Messages.info(sender, "calnoro.version", "version", plugin.getPluginMeta().getVersion());
        Messages.info(sender, "calnoro.storage", "storage", plugin.storage().getClass().getSimpleName());
        Messages.info(sender, "calnoro.types", "count", String.valueOf(types.size()), "list",
                types.stream().map(DocumentType::id).collect(Collectors.joining(", ")));
        Messages.info(sender, "calnoro.placeholderapi", "status",
                placeholderApi ? "подключён" : "не найден");
        Messages.info(sender, "calnoro.bootstrap-mode", "mode",
                String.valueOf(plugin.getConfig().getString("citizen.bootstrap-mode")));
        Messages.divider(sender);
        return true;
    }

    private boolean update(CommandSender sender) {
        // Any reply to the sender comes from checkForUpdate; unlike the other handlers, this one
        // adds no divider frame.
        plugin.checkForUpdate(sender);
        return true;
    }

    private boolean help(CommandSender sender) {
        Messages.divider(sender);
        // The help lines are sent in this fixed order and cover all three commands, so a new
        // subcommand needs its own message key here.
        Messages.centeredLine(sender, "calnoro.help.header");
        Messages.line(sender, "calnoro.help.passport");
        Messages.line(sender, "calnoro.help.passport-fill");
        Messages.line(sender, "calnoro.help.doc");
        Messages.line(sender, "calnoro.help.doc-show");
        Messages.line(sender, "calnoro.help.doc-inspect");
        Messages.line(sender, "calnoro.help.doc-issue");
        Messages.line(sender, "calnoro.help.doc-item");
        Messages.line(sender, "calnoro.help.doc-revoke");
        Messages.line(sender, "calnoro.help.doc-set");
        Messages.line(sender, "calnoro.help.doc-info");
        Messages.line(sender, "calnoro.help.registry");
        Messages.line(sender, "calnoro.help.calnoro-reload");
        Messages.line(sender, "calnoro.help.calnoro-diagnostics");
        Messages.line(sender, "calnoro.help.calnoro-update");
        Messages.divider(sender);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed: "di" yields [diagnostics], while any later
        // position yields an empty list.
        if (args.length == 1) {
            String lower = args[0].toLowerCase(Locale.ROOT);
            return SUBCOMMANDS.stream().filter(option -> option.startsWith(lower)).toList();
        }
        return List.of();
    }
}
