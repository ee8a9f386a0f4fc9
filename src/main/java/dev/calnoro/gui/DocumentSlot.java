package dev.calnoro.gui;

import dev.calnoro.document.FieldRole;
import dev.calnoro.document.FieldType;

import java.util.UUID;

/**
 * One slot of a document view — a field, or a category block: label, the stored or collected display
 * value, an optional avatar, an optional icon override. In category mode {@code type} and {@code role} are
 * {@code null}: the slot stands for a whole category.
 */
public record DocumentSlot(String label, String displayValue, FieldType type, FieldRole role,
                           UUID headOwner, String icon) {
}
