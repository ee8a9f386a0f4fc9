/* Stand-in for Paper's Material: only a few item kinds; an unknown name fails valueOf as in Paper. */
package org.bukkit;

public enum Material {
    PAPER,
    BOOK,
    WRITABLE_BOOK,
    NAME_TAG,
    CLOCK,
    COMPASS,
    MAP,
    LEVER,
    PLAYER_HEAD,
    GRAY_STAINED_GLASS_PANE
}
