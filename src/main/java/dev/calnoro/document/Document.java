package dev.calnoro.document;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Выданный документ — типизированное значение.
 *
 * <p>Несёт тип, владельца, номер, статус и значения полей. Статус
 * {@code ACTIVE}/{@code EXPIRED}/{@code REVOKED} хранится, а валидность
 * вычисляется от времени ({@link #isValid}).
 *
 * @param id      внутренний идентификатор
 * @param type    идентификатор типа документа
 * @param owner   владелец документа
 * @param number  присвоенный номер
 * @param status  сохранённый статус
 * @param issuedAt момент выдачи
 * @param expiresAt момент истечения срока или {@code null}
 * @param issuedBy кем выдан
 * @param values  поля документа в порядке передачи
 */
public record Document(
        String id,
        String type,
        UUID owner,
        String number,
        DocumentStatus status,
        Instant issuedAt,
        Instant expiresAt,
        String issuedBy,
        Map<String, FieldValue> values
) {

    public Document {
        values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * Действует ли документ в указанный момент.
     *
     * <p>Документ действителен, только если его статус {@code ACTIVE}
     * и срок действия не истёк к моменту проверки.
     *
     * @param asOf момент проверки
     */
    public boolean isValid(Instant asOf) {
        if (status != DocumentStatus.ACTIVE) {
            return false;
        }
        return expiresAt == null || asOf.isBefore(expiresAt);
    }

    /**
     * Возвращает значение поля, если поле задано в этом документе.
     *
     * @param fieldKey ключ поля
     */
    public Optional<FieldValue> get(String fieldKey) {
        return Optional.ofNullable(values.get(fieldKey));
    }
}
