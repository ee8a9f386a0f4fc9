package dev.calnoro.document;

/**
 * Итог импорта документов: был ли он выполнен, сколько записей импортировано
 * и сколько строк, полей и ссылок на супругов пропущено или не разрешено.
 */
public record ImportResult(boolean performed,
                           int imported,
                           int skippedRows,
                           int skippedFields,
                           int unresolvedSpouses) {

    /** Результат «импорт не требовался». */
    static ImportResult notNeeded() {
        return new ImportResult(false, 0, 0, 0, 0);
    }
}
