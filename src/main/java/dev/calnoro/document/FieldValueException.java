package dev.calnoro.document;

/** Значение поля не разбирается или не подходит его типу; сообщение показывается игроку. */
public class FieldValueException extends RuntimeException {

    public FieldValueException(String message) {
        super(message);
    }

    public FieldValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
