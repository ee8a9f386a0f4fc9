/* Stand-in for Paper's SkullMeta: a head with the player it shows. */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public final class SkullMeta extends ItemMeta {

    private OfflinePlayer owningPlayer;

    public OfflinePlayer getOwningPlayer() {
        return owningPlayer;
    }

    public void setOwningPlayer(OfflinePlayer owningPlayer) {
        this.owningPlayer = owningPlayer;
    }

    @Override
    public SkullMeta copy() {
        SkullMeta copy = copyInto(new SkullMeta());
        copy.setOwningPlayer(owningPlayer);
        return copy;
    }
}
