/*
 * Turns a placeholder parameter string into text, using the registered document types, one
 * player's documents keyed by type id, and the viewer who is asking. The fixed keys "name" and
 * "age" read role-tagged fields of the identity type. Any other parameter is matched against each
 * type id as "has_<id>", "<id>_valid", "<id>_number" or "<id>_<fieldKey>". Field values pass
 * through the viewer visibility filter before they are rendered. Every miss gives an empty string
 * rather than null.
 */
package dev.calnoro.placeholder;

import dev.calnoro.api.AgeCalculator;
import dev.calnoro.document.Document;
import dev.calnoro.document.DocumentAccess;
import dev.calnoro.document.DocumentType;
import dev.calnoro.document.DocumentTypeRegistry;
import dev.calnoro.document.FieldDefinition;
import dev.calnoro.document.FieldRole;
import dev.calnoro.document.FieldValue;
import dev.calnoro.document.FieldValueCodec;
import dev.calnoro.document.Viewer;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Вычисляет значение плейсхолдера {@code %ostrak_<params>%} для documents-снэпшота и зрителя.
 */
public final class PlaceholderResolver {

    /**
     * One instance is reused for every call to work out which fields the viewer may see.
     */
    private static final DocumentAccess ACCESS = new DocumentAccess();

    private PlaceholderResolver() {}

    public static String resolve(String params,
                                 DocumentTypeRegistry documentTypes,
                                 Map<String, Document> documentsByType,
                                 Viewer viewer) {
        // Empty when no identity type is registered, when the player has no document of that type,
        // or when the given-name field is missing or is not text.
        if (params.equals("name")) {
            return documentTypes.identityType()
                .flatMap(type -> textByRole(type, documentsByType.get(type.id()), FieldRole.GIVEN_NAME))
                .orElse("");
        }

        // Empty in the same missing cases; otherwise the integer age is printed in decimal.
        if (params.equals("age")) {
            return documentTypes.identityType()
                .flatMap(type -> ageOf(type, documentsByType.get(type.id())))
                .map(String::valueOf)
                .orElse("");
        }

        // Более длинные id проверяются первыми, чтобы префикс короткого id не перехватил чужое поле
        List<DocumentType> byIdLengthDesc = documentTypes.all().stream()
            .sorted(Comparator.<DocumentType>comparingInt(type -> type.id().length()).reversed())
            .toList();

        for (DocumentType type : byIdLengthDesc) {
            String prefix = type.id();
            Document document = documentsByType.get(prefix);

            // The fixed forms are tested before the field form. With type id "passport",
            // "passport_number" returns the document number even if the type also defines a field
            // keyed "number". The "has_" form returns the text "true" or "false".
            if (params.equals("has_" + prefix)) {
                return String.valueOf(document != null);
            }
            if (params.equals(prefix + "_valid")) {
                // Validity is judged at the current instant, and a missing document gives "false".
                return String.valueOf(document != null && document.isValid(Instant.now()));
            }
            if (params.equals(prefix + "_number")) {
                return document == null ? "" : document.number();
            }

            String fieldPrefix = prefix + "_";
            if (!params.startsWith(fieldPrefix)) {
                continue;
            }

            // A prefix match alone does not decide the result. With types "id_card" and "id", the
            // parameter "id_card_x" first looks up field "x" on id_card; if that field is
            // undefined, the loop continues and later looks up field "card_x" on id.
            Optional<FieldDefinition> field = type.field(params.substring(fieldPrefix.length()));
            if (field.isEmpty()) {
                continue;
            }
            // Once the field exists but the player lacks the document, the method returns here and
            // no shorter type id is tried.
            if (document == null) {
                return "";
            }

            // A null lookup, meaning the key is not in the viewer's visible map, renders as empty,
            // the same as an unset value.
            FieldValue value = ACCESS.visibleFields(type, document.values(), document.owner(), viewer)
                .get(field.get().key());
            return value == null ? "" : FieldValueCodec.text(value);
        }

        // Reached when no type id matches, including when no types are registered at all.
        return "";
    }

    /**
     * Empty unless the document exists, the type declares a field with this role, and that field
     * holds a TextValue; other value kinds are ignored, not converted.
     */
    private static Optional<String> textByRole(DocumentType type, Document document, FieldRole role) {
        if (document == null) {
            return Optional.empty();
        }
        return type.fieldByRole(role)
            .map(field -> document.values().get(field.key()))
            .filter(value -> value instanceof FieldValue.TextValue)
            .map(value -> ((FieldValue.TextValue) value).value());
    }

    /**
     * Same checks for a DateValue birth date; the age comes from AgeCalculator against
     * LocalDate.now() in the JVM default time zone.
     */
    private static Optional<Integer> ageOf(DocumentType type, Document document) {
        if (document == null) {
            return Optional.empty();
        }
        return type.fieldByRole(FieldRole.BIRTH_DATE)
            .map(field -> document.values().get(field.key()))
            .filter(value -> value instanceof FieldValue.DateValue)
            .map(value -> ((FieldValue.DateValue) value).value())
            .map(birthDate -> AgeCalculator.age(birthDate, LocalDate.now()));
    }
}
