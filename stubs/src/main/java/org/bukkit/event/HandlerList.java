/* Stand-in for Paper's HandlerList; the stand-in PluginManager keeps the handlers itself. */
package org.bukkit.event;

public final class HandlerList {
}
