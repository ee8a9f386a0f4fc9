package dev.calnoro.document;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * Описание одного типа документа.
 *
 * <p>Хранит только данные конфигурации: живые значения документов здесь
 * отсутствуют. {@code permission} — право, нужное для просмотра
 * документа этого типа. {@code identity} помечает тип, по которому
 * опознают персону.
 *
 * @param id          идентификатор типа
 * @param name        название документа для меню и заголовков
 * @param icon        иконка документа
 * @param modelData   {@code CustomModelData} иконки
 * @param numbering   шаблон номера
 * @param expiresAfter срок действия или {@code null}, если не истекает
 * @param permission  право на просмотр документа, пустое — всем
 * @param identity    является ли документом-удостоверением личности
 * @param fields      описанные поля в порядке объявления
 * @param categories  категории документа в порядке объявления
 */
public record DocumentType(
        String id,
        String name,
        String icon,
        Integer modelData,
        String numbering,
        Duration expiresAfter,
        String permission,
        boolean identity,
        List<FieldDefinition> fields,
        List<Category> categories
) {

    public DocumentType {
        fields = List.copyOf(fields);
        categories = List.copyOf(categories);
    }

    /**
     * Возвращает описание поля по ключу.
     *
     * @param key ключ поля
     */
    public Optional<FieldDefinition> field(String key) {
        return fields.stream().filter(field -> field.key().equals(key)).findFirst();
    }

    /**
     * Возвращает описание поля, исполняющего заданную роль.
     *
     * @param role требуемая роль
     */
    public Optional<FieldDefinition> fieldByRole(FieldRole role) {
        return fields.stream().filter(field -> field.role() == role).findFirst();
    }
}
