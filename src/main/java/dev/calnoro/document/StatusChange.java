package dev.calnoro.document;

/** Result of a status change: the previous status and whether the status changed. */
public record StatusChange(DocumentStatus previous, boolean changed) {
}
