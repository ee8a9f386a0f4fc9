/* Stand-in for Paper's PlayerRespawnEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerRespawnEvent extends PlayerEvent {

    /**
     * Has no respawn location to read or set, unlike Paper.
     */
    public PlayerRespawnEvent(Player player) {
        super(player);
    }
}
