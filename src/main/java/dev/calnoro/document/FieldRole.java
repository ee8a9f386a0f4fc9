package dev.calnoro.document;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Роль поля документа, назначаемая в YAML-описании типа. Каждая роль
 * допускает только определённые типы полей.
 */
public enum FieldRole {

    /** Имя владельца. */
    GIVEN_NAME(EnumSet.of(FieldType.TEXT)),

    /** Фамилия владельца. */
    FAMILY_NAME(EnumSet.of(FieldType.TEXT)),

    /** Дата рождения владельца. */
    BIRTH_DATE(EnumSet.of(FieldType.DATE)),

    /** Пол владельца, текстом или полем {@code ENUM}. */
    GENDER(EnumSet.of(FieldType.TEXT, FieldType.ENUM)),

    PHOTO(EnumSet.of(FieldType.PLAYER_HEAD));

    private final Set<FieldType> allowedTypes;

    FieldRole(Set<FieldType> allowedTypes) {
        this.allowedTypes = allowedTypes;
    }

    /** Годится ли этот тип поля для роли. */
    public boolean allows(FieldType type) {
        return allowedTypes.contains(type);
    }

    /** Имя роли в нижнем регистре, как оно пишется в YAML. */
    public String yamlName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Допустимые типы через запятую, для текста ошибки парсера. */
    String allowedTypeNames() {
        return allowedTypes.stream().map(FieldType::yamlName).collect(Collectors.joining(", "));
    }

    /** Все допустимые имена ролей через запятую, для текста ошибки парсера. */
    static String allowedNames() {
        return Arrays.stream(values()).map(FieldRole::yamlName).collect(Collectors.joining(", "));
    }
}
