package dev.calnoro.wizard;

import dev.calnoro.document.DocumentType;
import dev.calnoro.document.FieldDefinition;
import dev.calnoro.document.FieldType;
import dev.calnoro.document.FieldValue;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Drives a player's passport filling: one field at a time. Pure logic and
 * pure functions only — Bukkit stays in {@link PassportWizardListener}.
 */
public final class PassportWizard {

    static final String SKIP_KEYWORD = "пропустить";

    private PassportWizard() {
    }

    /**
     * The first field of the identity type that is not yet filled in.
     * {@link FieldType#PLAYER_HEAD} is excluded — it is never asked in chat.
     */
    public static Optional<FieldDefinition> nextField(DocumentType type, Map<String, FieldValue> values) {
        return nextField(type, values, Set.of());
    }

    /** Same as {@link #nextField(DocumentType, Map)}, but also skips the given session-skipped fields. */
    public static Optional<FieldDefinition> nextField(DocumentType type, Map<String, FieldValue> values,
            Set<String> alsoSkip) {
        return type.fields().stream()
                .filter(field -> field.type() != FieldType.PLAYER_HEAD)
                .filter(field -> !values.containsKey(field.key()))
                .filter(field -> !alsoSkip.contains(field.key()))
                .findFirst();
    }

    /** Whether the player's answer means "skip this field". */
    public static boolean isSkip(String raw) {
        return SKIP_KEYWORD.equalsIgnoreCase(raw.trim());
    }
}
