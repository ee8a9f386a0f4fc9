/*
 * Registers the plugin's placeholders with PlaceholderAPI under the identifier "calnoro". Each
 * request is passed to PlaceholderResolver together with the registered document types, the
 * requesting player's document snapshot and a viewer built from that player.
 */
package dev.calnoro.placeholder;

import dev.calnoro.CalnoroPlugin;
import dev.calnoro.bukkit.BukkitViewer;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class CalnoroPlaceholderExpansion extends PlaceholderExpansion {

    private final CalnoroPlugin plugin;

    public CalnoroPlaceholderExpansion(CalnoroPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "calnoro";
    }

    @Override
    public @NotNull String getAuthor() {
        return "Alex Sample";
    }

    @Override
    public @NotNull String getVersion() {
        return this.plugin.getPluginMeta().getVersion();
    }

    /**
     * Returning false lets PlaceholderAPI unregister this expansion when PlaceholderAPI reloads.
     */
    @Override
    public boolean persist() {
        return false;
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // Requests without a player context return an empty string, because the document snapshot
        // is keyed by the player's UUID.
        if (player == null) {
            return "";
        }

        return PlaceholderResolver.resolve(
            params,
            this.plugin.documentTypes(),
            this.plugin.documents().snapshot(player.getUniqueId()),
            new BukkitViewer(player)
        );
    }
}
