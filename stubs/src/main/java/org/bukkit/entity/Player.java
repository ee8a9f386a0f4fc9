/* Stand-in for Paper's Player: an offline-mode player of the console server; what it is sent is printed. */
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public final class Player implements OfflinePlayer, CommandSender {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private volatile boolean op;
    private volatile Location location;

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.location = new Location(server.getWorld(), 0, 64, 0);
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Ops have every permission; others those granted and those plugin.yml gives by default. */
    @Override
    public boolean hasPermission(String permission) {
        // Unlike Paper, an op passes even a permission whose default is false.
        return op || granted.contains(permission) || server.isDefaultPermission(permission);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void grant(String permission) {
        granted.add(permission);
    }

    @Override
    public void sendMessage(Component message) {
        server.send(name, Server.plain(message));
    }

    public void openInventory(Inventory inventory) {
        server.show(name, inventory);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        // Only the location changes: no teleport event fires, unlike Paper, where teleport calls
        // PlayerTeleportEvent and returns whether it went ahead.
        this.location = location;
    }
}
