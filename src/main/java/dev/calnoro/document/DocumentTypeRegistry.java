package dev.calnoro.document;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Реестр известных плагину типов документов.
 *
 * <p>Встроенная основа паспорта лежит JAR-ресурсом: русская
 * ({@code /types/passport.yml}) по умолчанию или английская
 * ({@code /types/passport_en_US.yml}) для языка учёта {@code en_US}.
 * Типы регистрируются под своим id; {@link #byId} реализует контракт
 * {@link DocumentTypes}.
 */
public final class DocumentTypeRegistry implements DocumentTypes {

    /** Русская встроенная основа паспорта. */
    static final String BUILT_IN_PASSPORT = "/types/passport.yml";
    /**
     * Префикс языковых паспортных основ. Полный путь собирается из него,
     * кода языка и {@link #BUILT_IN_PASSPORT_SUFFIX}.
     */
    private static final String BUILT_IN_PASSPORT_PREFIX = "/types/passport_";
    /** Суффикс имени языковой паспортной основы. */
    private static final String BUILT_IN_PASSPORT_SUFFIX = ".yml";

    private final DocumentTypeParser parser;
    private final Map<String, DocumentType> types = new LinkedHashMap<>();

    public DocumentTypeRegistry(DocumentTypeParser parser) {
        this.parser = parser;
    }

    /**
     * Загружает встроенную основу паспорта, <b>русскую</b> ({@code types/passport.yml}),
     * значение по умолчанию. Повторная регистрация перепишет тот же id.
     */
    public void loadBuiltIn() {
        loadBuiltIn(Set.of(), "ru_RU");
    }

    /**
     * То же, но с выключенными полями. Неизвестные ключи {@code disabledFieldKeys}
     * молча игнорируются. Поле с {@code role: given_name} не выключается никогда.
     * Язык встроенной основы — русский.
     */
    public void loadBuiltIn(Set<String> disabledFieldKeys) {
        loadBuiltIn(disabledFieldKeys, "ru_RU");
    }

    /**
     * Как {@link #loadBuiltIn(Set)}, плюс выбор языка учёта: {@code en_US}
     * берёт английскую паспортную основу ({@code types/passport_en_US.yml}),
     * все остальные значения — русскую ({@code types/passport.yml}).
     */
    public void loadBuiltIn(Set<String> disabledFieldKeys, String language) {
        // Только точное "en_US" выбирает английскую основу, любой другой код идёт по русской.
        String code = ("en_US".equals(language)) ? language : "ru_RU";
        String resource = "en_US".equals(code)
            ? BUILT_IN_PASSPORT_PREFIX + code + BUILT_IN_PASSPORT_SUFFIX
            : BUILT_IN_PASSPORT;
        try (InputStream stream = openBuiltInStream(resource)) {
            register(withoutDisabledFields(parser.parse(stream), disabledFieldKeys));
        } catch (IOException e) {
            throw new DocumentTypeException("Не удалось прочитать встроенное описание паспорта", e);
        }
    }

    /**
     * Открывает основу паспорта нужного языка, а если её файла в JAR нет,
     * падает на русскую основу. Если нет и её, бросает {@link DocumentTypeException}.
     */
    private static InputStream openBuiltInStream(String resource) {
        InputStream stream = DocumentTypeRegistry.class.getResourceAsStream(resource);
        if (stream == null && !BUILT_IN_PASSPORT.equals(resource)) {
            stream = DocumentTypeRegistry.class.getResourceAsStream(BUILT_IN_PASSPORT);
        }
        if (stream == null) {
            throw new DocumentTypeException("В сборке отсутствует встроенное описание паспорта " + BUILT_IN_PASSPORT);
        }
        return stream;
    }

    /**
     * Снимает выключенные поля с уже распарсенного типа. Поле с
     * {@link FieldRole#GIVEN_NAME} не выключается никогда.
     * Остальные свойства типа неизменны.
     */
    private static DocumentType withoutDisabledFields(DocumentType type, Set<String> disabledFieldKeys) {
        if (disabledFieldKeys.isEmpty()) {
            return type;
        }
        List<FieldDefinition> kept = type.fields().stream()
            .filter(field -> !disabledFieldKeys.contains(field.key()) || field.role() == FieldRole.GIVEN_NAME)
            .toList();
        return new DocumentType(type.id(), type.name(), type.icon(), type.modelData(),
            type.numbering(), type.expiresAfter(), type.permission(), type.identity(), kept, type.categories());
    }

    /**
     * Регистрирует тип. Один действующий identity-тип: регистрация второго
     * identity-типа с другим id бросает {@link DocumentTypeException}.
     * Переобъявление того же id принимается молча.
     */
    public void register(DocumentType type) {
        if (type.identity()) {
            identityType()
                .filter(existing -> !existing.id().equals(type.id()))
                .ifPresent(existing -> {
                    throw new DocumentTypeException("Тип «" + type.id() + "» помечен identity: true, но таким уже объявлен «"
                        + existing.id() + "»");
                });
        }
        types.put(type.id(), type);
    }

    @Override
    public DocumentType byId(String id) {
        return types.get(id);
    }

    public Optional<DocumentType> find(String id) {
        return Optional.ofNullable(byId(id));
    }

    /** Все зарегистрированные типы, порядок регистрации. */
    public Collection<DocumentType> all() {
        return Collections.unmodifiableCollection(types.values());
    }

    /** Первый зарегистрированный тип с {@code identity: true}, если такой есть. */
    public Optional<DocumentType> identityType() {
        return types.values().stream().filter(DocumentType::identity).findFirst();
    }
}
