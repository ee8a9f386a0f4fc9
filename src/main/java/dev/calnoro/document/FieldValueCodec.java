package dev.calnoro.document;

import dev.calnoro.libs.gson.JsonElement;
import dev.calnoro.libs.gson.JsonObject;
import dev.calnoro.libs.gson.JsonParseException;
import dev.calnoro.libs.gson.JsonParser;
import dev.calnoro.libs.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Преобразование значений полей документа: raw-строка <-> типизированный
 * {@link FieldValue} <-> JSON-значение {@code data}, плюс записи
 * поискового индекса ({@code document_index}) для полей
 * {@link FieldDefinition#searchable()}. С БД не работает.
 */
public final class FieldValueCodec {

    /** Формат даты dd.MM.uuuu со строгим разбором. */
    private static final DateTimeFormatter HUMAN_DATE =
        DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT);

    /** Слова для BOOLEAN-ввода, сравниваются после приведения к нижнему регистру. */
    private static final Set<String> TRUE = Set.of("да", "true", "1", "yes", "+");
    private static final Set<String> FALSE = Set.of("нет", "false", "0", "no", "-");

    /** Собирает JSON-объект {@code data} из значений документа по описанию его типа. */
    public String toJson(DocumentType type, Map<String, FieldValue> values) {
        JsonObject json = new JsonObject();
        for (FieldDefinition field : type.fields()) {
            FieldValue value = values.get(field.key());
            if (value != null) {
                json.add(field.key(), encode(value));
            }
        }
        return json.toString();
    }

    /**
     * Разбирает JSON-объект {@code data} обратно в значения по описанию типа.
     * Читаются только поля из {@link DocumentType#fields()}; прочие ключи и
     * JSON-{@code null} пропускаются.
     *
     * @throws FieldValueException data не JSON, JSON не объект или значение поля не читается.
     */
    public Map<String, FieldValue> fromJson(DocumentType type, String json) {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json);
        } catch (JsonParseException e) {
            throw new FieldValueException("Не удалось разобрать data документа как JSON", e);
        }
        if (!parsed.isJsonObject()) {
            throw new FieldValueException("Поле data документа должно быть JSON-объектом");
        }
        JsonObject object = parsed.getAsJsonObject();
        Map<String, FieldValue> values = new LinkedHashMap<>();
        for (FieldDefinition field : type.fields()) {
            JsonElement element = object.get(field.key());
            if (element != null && !element.isJsonNull()) {
                values.put(field.key(), decode(field, element));
            }
        }
        return values;
    }

    /**
     * Разбирает введённую строку поля в {@link FieldValue} по описанию поля и
     * канонизирует её. Пустой ввод отклоняется {@link FieldValueException}.
     */
    public FieldValue parse(FieldDefinition field, String raw) {
        if (raw == null || raw.isBlank()) {
            throw new FieldValueException("Пустое значение поля «" + field.name()
                + "»: чтобы очистить поле, его нужно удалить, а не записать пустым");
        }
        String value = raw.trim();
        return switch (field.type()) {
            case TEXT -> new FieldValue.TextValue(value);
            case NUMBER -> new FieldValue.NumberValue(number(field, value));
            case DATE -> new FieldValue.DateValue(date(field, value));
            case ENUM -> new FieldValue.TextValue(canonicalEnumValue(field, value));
            case BOOLEAN -> new FieldValue.BooleanValue(bool(field, value));
            case PLAYER_HEAD -> new FieldValue.PlayerHeadValue(uuid(field, value));
            case CITIZEN_REF -> new FieldValue.CitizenRefValue(uuid(field, value));
        };
    }

    /**
     * Записи поискового индекса для полей {@link FieldDefinition#searchable()}:
     * ключ поля, текст значения, его нижний регистр для регистронезависимого
     * поиска и числовое значение для диапазонных запросов. Нечисловые значения
     * оставляют {@link IndexEntry#valueNum()} {@code null}.
     */
    public List<IndexEntry> indexEntries(DocumentType type, Map<String, FieldValue> values) {
        List<IndexEntry> entries = new ArrayList<>();
        for (FieldDefinition field : type.fields()) {
            if (!field.searchable()) {
                continue;
            }
            FieldValue value = values.get(field.key());
            if (value == null) {
                continue;
            }
            String text = text(value);
            entries.add(new IndexEntry(field.key(), text,
                text == null ? null : text.trim().toLowerCase(Locale.ROOT), number(value)));
        }
        return entries;
    }

    /**
     * JSON-значение поля для сборки объекта {@code data}: BOOLEAN —
     * {@code true}/{@code false}, NUMBER — число, DATE — ISO-8601
     * {@code yyyy-MM-dd}, UUID — строка. Обратное чтение — {@link #decode}.
     */
    private JsonElement encode(FieldValue value) {
        if (value instanceof FieldValue.TextValue text) {
            return new JsonPrimitive(text.value());
        }
        if (value instanceof FieldValue.NumberValue number) {
            return new JsonPrimitive(number.value());
        }
        if (value instanceof FieldValue.BooleanValue flag) {
            return new JsonPrimitive(flag.value());
        }
        if (value instanceof FieldValue.DateValue date) {
            return new JsonPrimitive(date.value().toString());
        }
        if (value instanceof FieldValue.PlayerHeadValue head) {
            return new JsonPrimitive(head.owner().toString());
        }
        if (value instanceof FieldValue.CitizenRefValue ref) {
            return new JsonPrimitive(ref.citizen().toString());
        }
        throw new FieldValueException("Неизвестный вид значения: " + value.getClass().getName());
    }

    /**
     * Читает типизированное значение поля из его JSON-элемента {@code data};
     * как трактовать скаляр, задаёт тип поля. Нечитаемое значение даёт
     * {@link FieldValueException}.
     */
    private FieldValue decode(FieldDefinition field, JsonElement element) {
        try {
            return switch (field.type()) {
                case TEXT, ENUM -> new FieldValue.TextValue(element.getAsString());
                case NUMBER -> new FieldValue.NumberValue(element.getAsDouble());
                case DATE -> new FieldValue.DateValue(LocalDate.parse(element.getAsString()));
                case BOOLEAN -> new FieldValue.BooleanValue(element.getAsBoolean());
                case PLAYER_HEAD -> new FieldValue.PlayerHeadValue(UUID.fromString(element.getAsString()));
                case CITIZEN_REF -> new FieldValue.CitizenRefValue(UUID.fromString(element.getAsString()));
            };
        } catch (RuntimeException e) {
            throw new FieldValueException("Не удалось прочитать значение поля «" + field.key()
                + "» из data документа", e);
        }
    }

    /** Текстовое представление значения (для поискового индекса). */
    public static String text(FieldValue value) {
        if (value instanceof FieldValue.TextValue text) {
            return text.value();
        }
        if (value instanceof FieldValue.NumberValue number) {
            return trimTrailingZero(number.value());
        }
        if (value instanceof FieldValue.BooleanValue flag) {
            return Boolean.toString(flag.value());
        }
        if (value instanceof FieldValue.DateValue date) {
            return date.value().toString();
        }
        if (value instanceof FieldValue.PlayerHeadValue head) {
            return head.owner().toString();
        }
        if (value instanceof FieldValue.CitizenRefValue ref) {
            return ref.citizen().toString();
        }
        throw new FieldValueException("Неизвестный вид значения: " + value.getClass().getName());
    }

    /** Числовое значение для диапазонных запросов, {@code null} для текста и UUID. */
    private Double number(FieldValue value) {
        if (value instanceof FieldValue.NumberValue number) {
            return number.value();
        }
        if (value instanceof FieldValue.DateValue date) {
            return (double) date.value().toEpochDay();
        }
        if (value instanceof FieldValue.BooleanValue flag) {
            return flag.value() ? 1.0 : 0.0;
        }
        return null;
    }

    /** Записывает целое число без завершающего «.0». */
    private static String trimTrailingZero(double value) {
        return value == Math.rint(value) && !Double.isInfinite(value)
            ? Long.toString((long) value)
            : Double.toString(value);
    }

    private String canonicalEnumValue(FieldDefinition field, String value) {
        return field.values().stream()
            .filter(allowed -> allowed.equalsIgnoreCase(value))
            .findFirst()
            .orElseThrow(() -> new FieldValueException("Значение «" + value + "» недопустимо для поля «"
                + field.name() + "». Допустимые: " + String.join(", ", field.values())));
    }

    private double number(FieldDefinition field, String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new FieldValueException("Поле «" + field.name() + "» должно быть числом, получено «" + value + "»");
        }
    }

    private LocalDate date(FieldDefinition field, String value) {
        try {
            return LocalDate.parse(value);
        } catch (DateTimeParseException ignored) {
            // Не ISO-8601, пробуем dd.MM.uuuu в строгом режиме
        }
        try {
            return LocalDate.parse(value, HUMAN_DATE);
        } catch (DateTimeParseException ignored) {
            throw new FieldValueException("Не удалось разобрать дату «" + value + "» в поле «"
                + field.name() + "»: ожидается 15.03.1995 или 1995-03-15");
        }
    }

    private boolean bool(FieldDefinition field, String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        if (TRUE.contains(lower)) {
            return true;
        }
        if (FALSE.contains(lower)) {
            return false;
        }
        throw new FieldValueException("Поле «" + field.name() + "» принимает да или нет, получено «"
            + value + "»");
    }

    private UUID uuid(FieldDefinition field, String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            throw new FieldValueException("Поле «" + field.name()
                + "» должно содержать UUID, получено «" + value + "»");
        }
    }
}
