/*
 * Immutable Bukkit event payload holding the expired Document, set at construction and read
 * through document().
 */
package dev.calnoro.event;

import dev.calnoro.document.Document;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a document expires. */
public final class DocumentExpiredEvent extends Event {

    /**
     * One list per event class, shared by every instance, so all listeners for this event are kept
     * here.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Document document;

    public DocumentExpiredEvent(Document document) {
        this.document = document;
    }

    public Document document() {
        return document;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
