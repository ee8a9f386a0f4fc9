/*
 * Turns one YAML stream into a DocumentType. The root must be a mapping with an id; categories and
 * fields are built from list sections, and the remaining keys are read with fallbacks. Every
 * problem, including YAML that SnakeYAML cannot load, is reported as DocumentTypeException, so
 * callers catch a single type. Only the named keys are read, so unknown keys are ignored.
 */
package dev.calnoro.document;

import dev.calnoro.libs.snakeyaml.Yaml;
import dev.calnoro.libs.snakeyaml.error.YAMLException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Разбор YAML-описания типа документа. Ключи: {@code id, name, icon, model-data, numbering,
 * expires-after} (ISO-8601, например {@code P30D}), {@code permission, identity, categories}
 * и {@code fields}. Любая ошибка описания — {@link DocumentTypeException}.
 */
public final class DocumentTypeParser {

    public DocumentType parse(InputStream stream) {
        Object root;
        try {
            // The reader decodes UTF-8 regardless of the platform default. An empty stream loads
            // as null and is then rejected by the mapping check.
            root = new Yaml().load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (YAMLException e) {
            throw new DocumentTypeException("Описание типа документа не читается как YAML: " + e.getMessage(), e);
        }
        // A scalar or list root is rejected; the text "just text" loads as a String and fails
        // here.
        if (!(root instanceof Map<?, ?> map)) {
            throw new DocumentTypeException("Описание типа документа должно быть YAML-объектом");
        }
        // The id is read first because later error messages include it.
        String id = required(map, "id", "типа документа");
        List<Category> categories = new ArrayList<>();
        for (Map<?, ?> category : sections(map, "categories", id)) {
            String key = required(category, "key", "категории типа «" + id + "»");
            // A category needs only a key; its name defaults to that key and its icon to null.
            categories.add(new Category(key, string(category, "name", key), string(category, "icon", null)));
        }
        List<FieldDefinition> fields = new ArrayList<>();
        for (Map<?, ?> field : sections(map, "fields", id)) {
            fields.add(field(id, field));
        }
        // model-data is used only when YAML produced a number, so a quoted "12" becomes null.
        // identity is true only for a real boolean, so a quoted "true" counts as false.
        return new DocumentType(id, string(map, "name", id), string(map, "icon", null),
                map.get("model-data") instanceof Number modelData ? modelData.intValue() : null,
                string(map, "numbering", null), expiresAfter(id, string(map, "expires-after", null)),
                string(map, "permission", null), Boolean.TRUE.equals(map.get("identity")), fields, categories);
    }

    private FieldDefinition field(String typeId, Map<?, ?> map) {
        // Key and type are both required; the key is checked first so the type error message can
        // name the field.
        String key = required(map, "key", "поля типа «" + typeId + "»");
        String rawType = required(map, "type", "поля «" + key + "»");
        FieldType type;
        try {
            // Matching is trimmed and case-insensitive, so " abc " is looked up as ABC. An unknown
            // name becomes an error listing the allowed names.
            type = FieldType.valueOf(rawType.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new DocumentTypeException("Поле «" + key + "»: неизвестный type «" + rawType
                    + "». Допустимые: " + FieldType.allowedNames());
        }
        // A role is optional, but when present it must both parse and allow the field's type.
        String rawRole = string(map, "role", null);
        FieldRole role = null;
        if (rawRole != null) {
            try {
                role = FieldRole.valueOf(rawRole.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new DocumentTypeException("Поле «" + key + "»: неизвестная role «" + rawRole
                        + "». Допустимые: " + FieldRole.allowedNames());
            }
            if (!role.allows(type)) {
                throw new DocumentTypeException("Поле «" + key + "»: role «" + role.yamlName()
                        + "» не допускает type «" + type.yamlName() + "». Допустимые: " + role.allowedTypeNames());
            }
        }
        // Every list item is stringified, so [1, 2] gives "1" and "2"; a missing key or a non-list
        // value gives an empty list.
        List<String> values = map.get("values") instanceof List<?> list
                ? list.stream().map(String::valueOf).toList() : List.of();
        return new FieldDefinition(key, string(map, "name", key), type, values,
                Boolean.TRUE.equals(map.get("searchable")), string(map, "visible-to", null), role,
                string(map, "icon", null), string(map, "category", null), Boolean.TRUE.equals(map.get("optional")));
    }

    /**
     * A missing key means no expiry. Duration accepts days and smaller units only: P30D parses to
     * 720 hours, while P1M (one month) fails.
     */
    private static Duration expiresAfter(String typeId, String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return Duration.parse(raw.trim());
        } catch (DateTimeParseException e) {
            throw new DocumentTypeException("Тип «" + typeId + "»: expires-after «" + raw
                    + "» не срок ISO-8601 (например P30D)", e);
        }
    }

    /**
     * A missing key gives an empty list, as does an empty list. A single mapping written in place
     * of a list, or a list holding any scalar, is rejected.
     */
    private static List<Map<?, ?>> sections(Map<?, ?> map, String key, String typeId) {
        Object raw = map.get(key);
        if (raw == null) {
            return List.of();
        }
        if (!(raw instanceof List<?> list) || !list.stream().allMatch(Map.class::isInstance)) {
            throw new DocumentTypeException("Тип «" + typeId + "»: " + key + " должен быть списком объектов");
        }
        return list.stream().<Map<?, ?>>map(Map.class::cast).toList();
    }

    /**
     * Non-string values are stringified first, so id: 5 becomes "5"; an empty or whitespace-only
     * value is rejected.
     */
    private static String required(Map<?, ?> map, String key, String what) {
        String value = string(map, key, null);
        if (value == null || value.isBlank()) {
            throw new DocumentTypeException("Не указан " + key + " " + what);
        }
        return value;
    }

    /**
     * Any non-null value is converted with String.valueOf, so a nested mapping yields its toString
     * text rather than an error.
     */
    private static String string(Map<?, ?> map, String key, String fallback) {
        Object value = map.get(key);
        return value == null ? fallback : String.valueOf(value);
    }
}
