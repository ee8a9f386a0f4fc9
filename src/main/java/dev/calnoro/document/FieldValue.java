package dev.calnoro.document;

import java.time.LocalDate;
import java.util.UUID;

/**
 * Типизированное значение поля документа, соответствует {@link FieldType}.
 * В {@code data} хранится значением своего JSON-типа (см. {@link FieldValueCodec}).
 */
public sealed interface FieldValue {

    record TextValue(String value) implements FieldValue {}

    record NumberValue(double value) implements FieldValue {}

    record DateValue(LocalDate value) implements FieldValue {}

    /** Логическое значение, в {@code data} хранится как JSON-{@code true}/{@code false}. */
    record BooleanValue(boolean value) implements FieldValue {}

    /** Игрок, чья голова изображается в поле. */
    record PlayerHeadValue(UUID owner) implements FieldValue {}

    /** Ссылка на гражданина по UUID, см. {@link FieldType#CITIZEN_REF}. */
    record CitizenRefValue(UUID citizen) implements FieldValue {}
}
