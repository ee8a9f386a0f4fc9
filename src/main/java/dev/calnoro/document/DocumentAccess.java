package dev.calnoro.document;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Правила видимости документов и их полей.
 *
 * <p>Возвращает коллекцию значений полей с учётом {@code visibleTo} и
 * скрывает целиком любой документ, чей тип указан под permission.
 */
public final class DocumentAccess {

    /** Право, открывающее все документы и поля. */
    public static final String ADMIN_PERMISSION = "calnoro.admin";

    /**
     * Возвращает только те значения документа, которые доступны
     * просматривающему.
     *
     * <p>Владелец всегда видит свой документ целиком. Остальным нужно
     * право типа, если оно задано, и право, заданное полем. Поля без
     * {@code visibleTo} видны всем.
     *
     * @param type   тип документа
     * @param values значения документа
     * @param owner  владелец
     * @param viewer просматривающий
     */
    public Map<String, FieldValue> visibleFields(DocumentType type,
                                                 Map<String, FieldValue> values,
                                                 UUID owner,
                                                 Viewer viewer) {
        Map<String, FieldValue> visible = new LinkedHashMap<>();
        if (!canSeeDocument(type, owner, viewer)) {
            return visible;
        }
        for (FieldDefinition field : type.fields()) {
            FieldValue value = values.get(field.key());
            if (value == null) {
                continue;
            }
            if (canSeeField(field, owner, viewer)) {
                visible.put(field.key(), value);
            }
        }
        return visible;
    }

    /**
     * Доступно ли просматривающему одно поле: владелец документа,
     * обладатель {@link #ADMIN_PERMISSION} либо обладатель permission из {@code visibleTo}.
     */
    public boolean canSeeField(FieldDefinition field, UUID owner, Viewer viewer) {
        if (viewer.uuid().equals(owner)) {
            return true;
        }
        if (viewer.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }
        if (field.visibleTo() == null || field.visibleTo().isBlank()) {
            return true;
        }
        return viewer.hasPermission(field.visibleTo());
    }

    /**
     * Доступен ли сам документ данного типа: владелец, обладатель
     * {@link #ADMIN_PERMISSION} либо обладатель permission типа.
     */
    public boolean canSeeDocument(DocumentType type, UUID owner, Viewer viewer) {
        if (viewer.uuid().equals(owner)) {
            return true;
        }
        if (viewer.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }
        if (type.permission() == null || type.permission().isBlank()) {
            return true;
        }
        return viewer.hasPermission(type.permission());
    }
}
