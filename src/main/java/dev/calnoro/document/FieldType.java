package dev.calnoro.document;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Типы полей документа. В YAML-описании типа пишутся в нижнем регистре.
 * {@link #BOOLEAN} хранится в {@code data} как JSON-{@code true}/{@code false},
 * {@link #PLAYER_HEAD} и {@link #CITIZEN_REF} — как строка UUID.
 */
public enum FieldType {
    TEXT,
    NUMBER,
    DATE,
    ENUM,
    BOOLEAN,
    PLAYER_HEAD,
    /** Ссылка на гражданина по UUID. */
    CITIZEN_REF;

    /** Имя типа поля в нижнем регистре, как оно пишется в YAML. */
    public String yamlName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Все имена типов полей через запятую, для текста ошибки парсера. */
    static String allowedNames() {
        return Arrays.stream(values()).map(FieldType::yamlName).collect(Collectors.joining(", "));
    }
}
