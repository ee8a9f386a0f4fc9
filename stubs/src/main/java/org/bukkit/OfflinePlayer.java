/* Stand-in for Paper's OfflinePlayer: a player known by uuid, with a name when the server has seen one. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
