package dev.calnoro.document;

/**
 * Документа с указанным идентификатором нет.
 *
 * <p>Бросается репозиторием, когда операция адресована несуществующему
 * документу.
 */
public class DocumentNotFoundException extends RuntimeException {

    public DocumentNotFoundException(String message) {
        super(message);
    }
}
