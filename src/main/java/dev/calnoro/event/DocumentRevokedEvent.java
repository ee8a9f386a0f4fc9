/*
 * Immutable Bukkit event payload pairing the revoked Document with its status before revocation;
 * both are set at construction.
 */
package dev.calnoro.event;

import dev.calnoro.document.Document;
import dev.calnoro.document.DocumentStatus;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a document is revoked; carries the status it had before. */
public final class DocumentRevokedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Document document;
    /**
     * Captured before the change, so listeners can compare it with the document's current status;
     * it is stored as passed without checks.
     */
    private final DocumentStatus previousStatus;

    public DocumentRevokedEvent(Document document, DocumentStatus previousStatus) {
        this.document = document;
        this.previousStatus = previousStatus;
    }

    public Document document() {
        return document;
    }

    public DocumentStatus previousStatus() {
        return previousStatus;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
