package dev.calnoro.document;

/**
 * Строка {@code document_index}: одно проиндексированное значение одного поля
 * документа. {@link #valueText()} текст значения, {@link #valueNorm()}
 * его нижний регистр для регистронезависимого поиска, {@link #valueNum()} числовое
 * значение для диапазонных запросов, либо {@code null} для нечислового значения.
 */
public record IndexEntry(String fieldKey, String valueText, String valueNorm, Double valueNum) {
}
