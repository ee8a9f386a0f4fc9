/* Stand-in for Paper's World: the one world of the stand-in server; a dropped item is only reported. */
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public record World(Server server, String name) {

    public void dropItem(Location location, ItemStack item) {
        server.print("[server] " + item.getType() + " dropped at " + location.x() + " " + location.y() + " " + location.z());
    }
}
