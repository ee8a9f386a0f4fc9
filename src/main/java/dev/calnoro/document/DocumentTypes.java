package dev.calnoro.document;

/**
 * Узкая проекция реестра типов документов: поиск типа по id.
 * Реализуется {@link DocumentTypeRegistry}.
 */
@FunctionalInterface
public interface DocumentTypes {

    /** Тип по id, или {@code null}, если не зарегистрирован. */
    DocumentType byId(String id);
}
