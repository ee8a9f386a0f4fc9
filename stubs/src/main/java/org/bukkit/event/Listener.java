/* Stand-in for Paper's Listener marker. */
package org.bukkit.event;

public interface Listener {
}
