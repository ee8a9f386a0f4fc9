/*
 * Immutable Bukkit event payload naming the requesting player, the inspected player and a forced
 * flag, all fixed at construction.
 */
package dev.calnoro.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when one player requests an inspection of another. */
public final class InspectRequestedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID requester;
    private final UUID target;
    /**
     * Only carried to listeners; this class gives the flag no behaviour of its own.
     */
    private final boolean forced;

    public InspectRequestedEvent(UUID requester, UUID target, boolean forced) {
        this.requester = requester;
        this.target = target;
        this.forced = forced;
    }

    public UUID requester() {
        return requester;
    }

    public UUID target() {
        return target;
    }

    public boolean forced() {
        return forced;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Static lookup Bukkit needs to register listeners for this event.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
