package dev.calnoro.bukkit;

import dev.calnoro.document.Viewer;

import java.util.UUID;

import org.bukkit.entity.Player;

/** Игрок как {@link Viewer}: uuid и права берутся у самого игрока. */
public record BukkitViewer(Player player) implements Viewer {

    @Override
    public UUID uuid() {
        return player.getUniqueId();
    }

    @Override
    public boolean hasPermission(String permission) {
        return player.hasPermission(permission);
    }
}
