package dev.calnoro.document;

/**
 * Состояние документа.
 *
 * <p>Срок ({@code expiresAt}) — свойство самого документа, а не
 * состояние: просрочку видно по {@code isValid(time)}.
 */
public enum DocumentStatus {

    /** Выдан и в обращении. */
    ACTIVE,

    /** Закончился срок действия. */
    EXPIRED,

    /** Аннулирован. */
    REVOKED
}
