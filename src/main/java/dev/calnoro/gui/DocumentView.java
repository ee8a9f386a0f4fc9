package dev.calnoro.gui;

import dev.calnoro.document.Category;
import dev.calnoro.document.Document;
import dev.calnoro.document.DocumentAccess;
import dev.calnoro.document.DocumentType;
import dev.calnoro.document.FieldDefinition;
import dev.calnoro.document.FieldValue;
import dev.calnoro.document.Viewer;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Resolves {@code document + viewer → DocumentSlot 1..N}. Which fields the viewer sees is decided by
 * {@link DocumentAccess}; this class only arranges the result into slots. No Bukkit — just a {@link Viewer}.
 */
public final class DocumentView {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.uuuu");

    private DocumentView() {
    }

    /**
     * The slots a viewer sees {@code document} through: category mode when the type declares categories,
     * one slot per field otherwise.
     */
    public static List<DocumentSlot> slots(DocumentType type, Document document, Viewer viewer,
                                           DocumentAccess access) {
        return slots(type, document, viewer, access, true);
    }

    /** As {@link #slots(DocumentType, Document, Viewer, DocumentAccess)}, with a category switch —
        off → field mode regardless of declared categories. */
    public static List<DocumentSlot> slots(DocumentType type, Document document, Viewer viewer,
                                           DocumentAccess access, boolean categoriesEnabled) {
        Map<String, FieldValue> visible = access.visibleFields(type, document.values(), document.owner(), viewer);
        boolean useCategories = categoriesEnabled && !type.categories().isEmpty();
        return useCategories ? categorySlots(type, visible) : fieldSlots(type, visible);
    }

    private static List<DocumentSlot> fieldSlots(DocumentType type, Map<String, FieldValue> visible) {
        List<DocumentSlot> slots = new ArrayList<>();
        for (FieldDefinition field : type.fields()) {
            FieldValue value = visible.get(field.key());
            if (value == null) {
                continue;            // not visible or never filled
            }
            slots.add(new DocumentSlot(field.name(), display(value), field.type(),
                    field.role(), headOwner(value), field.icon()));
        }
        return slots;
    }

    /**
     * One slot per category with a filled visible field: name = category name, lore = a line per field,
     * owner-head = the first filled head/citizen field, icon override = the category's {@code icon}.
     */
    private static List<DocumentSlot> categorySlots(DocumentType type, Map<String, FieldValue> visible) {
        List<DocumentSlot> slots = new ArrayList<>();
        for (Category category : type.categories()) {
            List<String> lines = new ArrayList<>();
            UUID headOwner = null;
            for (FieldDefinition field : type.fields()) {
                if (!category.key().equals(field.category())) {
                    continue;
                }
                FieldValue value = visible.get(field.key());
                if (value == null) {
                    continue;            // not visible or unfilled — no line
                }
                lines.add(field.name() + ": " + display(value));
                if (headOwner == null) {
                    headOwner = headOwner(value);
                }
            }
            if (lines.isEmpty()) {
                continue;                // an empty category occupies no slot
            }
            slots.add(new DocumentSlot(category.name(), String.join("\n", lines),
                    null, null, headOwner, category.icon()));
        }
        return slots;
    }

    /** The avatar-giving value of a field, if any: a filled head, or a citizen reference. */
    private static UUID headOwner(FieldValue value) {
        if (value instanceof FieldValue.PlayerHeadValue head) {
            return head.owner();
        }
        if (value instanceof FieldValue.CitizenRefValue ref) {
            return ref.citizen();
        }
        return null;
    }

    private static String display(FieldValue value) {
        if (value instanceof FieldValue.TextValue v) {
            return v.value();
        }
        if (value instanceof FieldValue.NumberValue v) {
            return String.valueOf(v.value());
        }
        if (value instanceof FieldValue.BooleanValue v) {
            return v.value() ? "Да" : "Нет";
        }
        if (value instanceof FieldValue.DateValue v) {
            return v.value().format(DATE);
        }
        if (value instanceof FieldValue.PlayerHeadValue v) {
            return v.owner().toString();
        }
        if (value instanceof FieldValue.CitizenRefValue v) {
            return v.citizen().toString();
        }
        return String.valueOf(value);
    }
}
