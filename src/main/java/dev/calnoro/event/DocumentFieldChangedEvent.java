/*
 * Immutable Bukkit event payload describing one field change: the owning document, the field key,
 * and the values before and after, all fixed at construction.
 */
package dev.calnoro.event;

import dev.calnoro.document.Document;
import dev.calnoro.document.FieldValue;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a single field of an existing document changes its value. */
public final class DocumentFieldChangedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Document document;
    private final String fieldKey;
    /**
     * Both values are stored exactly as passed; nothing here checks that they differ or that
     * either is non-null.
     */
    private final FieldValue previousValue;
    private final FieldValue newValue;

    public DocumentFieldChangedEvent(Document document, String fieldKey,
            FieldValue previousValue, FieldValue newValue) {
        this.document = document;
        this.fieldKey = fieldKey;
        this.previousValue = previousValue;
        this.newValue = newValue;
    }

    public Document document() {
        return document;
    }

    public String fieldKey() {
        return fieldKey;
    }

    public FieldValue previousValue() {
        return previousValue;
    }

    public FieldValue newValue() {
        return newValue;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Static accessor Bukkit requires for listener registration; it returns the same shared list
     * as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
