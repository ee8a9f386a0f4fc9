/*
 * Immutable Bukkit event payload holding the issued Document, set at construction and read through
 * document().
 */
package dev.calnoro.event;

import dev.calnoro.document.Document;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a document is issued. */
public final class DocumentIssuedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Document document;

    public DocumentIssuedEvent(Document document) {
        this.document = document;
    }

    public Document document() {
        return document;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds listeners through this static method, so it returns the same list as
     * getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
