package dev.calnoro.document;

/** Описание типа документа неверно или не читается. */
public class DocumentTypeException extends RuntimeException {

    public DocumentTypeException(String message) {
        super(message);
    }

    public DocumentTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
