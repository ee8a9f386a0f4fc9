package dev.calnoro.document;

/**
 * Категория документа. Тип документа может открывать набор категорий,
 * поэтому они хранятся отдельно от полей.
 *
 * @param key  машинный ключ категории
 * @param name читаемое название для интерфейса
 * @param icon иконка категории
 */
public record Category(String key, String name, String icon) {
}
