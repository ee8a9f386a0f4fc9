/*
 * Immutable Bukkit event payload holding one citizen UUID, set at construction.
 */
package dev.calnoro.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a new citizen is created. */
public final class CitizenCreatedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID citizen;

    public CitizenCreatedEvent(UUID citizen) {
        this.citizen = citizen;
    }

    public UUID citizen() {
        return citizen;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method to register listeners, so it must return the same list as
     * getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
