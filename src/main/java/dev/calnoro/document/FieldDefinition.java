package dev.calnoro.document;

import java.util.List;

/**
 * Одно поле документа в YAML-описании типа: ключ, заголовок, тип и список
 * допустимых значений для {@link FieldType#ENUM}. Отсутствующий список
 * становится пустым, переданный копируется неизменяемым.
 */
public record FieldDefinition(
    String key,
    String name,
    FieldType type,
    List<String> values,
    boolean searchable,
    String visibleTo,
    FieldRole role,
    String icon,
    String category,
    boolean optional) {

    public FieldDefinition {
        values = values == null ? List.of() : List.copyOf(values);
    }
}
