package dev.calnoro.document;

import dev.calnoro.storage.StorageExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Хранение и выборки документов поверх {@link StorageExecutor}.
 *
 * <p>Выдача документа идёт одной транзакцией вместе с получением номера.
 * Значения пишутся в {@code data} одним JSON и одновременно
 * разворачиваются в {@code document_index} — по этому индексу идёт поиск.
 * Тип документа разрешается через {@link DocumentTypes}.
 */
public final class DocumentRepository {

    private static final Logger LOGGER = Logger.getLogger(DocumentRepository.class.getName());

    private static final String COLUMNS = "id, type, owner_uuid, number, status,"
            + " issued_at, expires_at, issued_by, data";

    /**
     * Лимит поиска документов по умолчанию: один запрос не должен
     * возвращать выборку неограниченного размера.
     */
    private static final int DEFAULT_SEARCH_LIMIT = 50;

    /** Минимальная длина запроса поиска документов: короче не ищем. */
    private static final int MIN_QUERY_LENGTH = 2;

    /**
     * Экранирующий символ для LIKE. Спецсимволы LIKE в запросе экранируются
     * именно им, а в SQL-запросе объявляется через {@code ESCAPE}.
     */
    private static final char LIKE_ESCAPE = '\\';

    private final StorageExecutor executor;
    private final FieldValueCodec codec;
    private final DocumentTypes types;

    public DocumentRepository(StorageExecutor executor, FieldValueCodec codec, DocumentTypes types) {
        this.executor = executor;
        this.codec = codec;
        this.types = types;
    }

    /**
     * Выдаёт документ: проверяет значения по типу, получает номер и
     * пишет документ с индексом одной транзакцией.
     *
     * @param type    тип документа
     * @param owner   владелец
     * @param issuedBy кем выдан
     * @param values  значения полей
     */
    public CompletableFuture<Document> issue(DocumentType type, UUID owner, String issuedBy,
                                             Map<String, FieldValue> values) {
        return executor.inTransaction(connection -> write(connection, type, owner, issuedBy, values));
    }

    Document write(Connection connection, DocumentType type, UUID owner, String issuedBy,
                   Map<String, FieldValue> values) throws SQLException {
        Map<String, FieldValue> canonical = canonicalize(type, values);
        Instant issuedAt = Instant.now();
        Instant expiresAt = type.expiresAfter() == null ? null : issuedAt.plus(type.expiresAfter());

        ensureCitizen(connection, owner);
        String number = new NumberGenerator().next(connection, type);
        String id = UUID.randomUUID().toString();

        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO document (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, id);
            statement.setString(2, type.id());
            statement.setString(3, owner.toString());
            statement.setString(4, number);
            statement.setString(5, DocumentStatus.ACTIVE.name());
            statement.setLong(6, issuedAt.toEpochMilli());
            setNullableInstant(statement, 7, expiresAt);
            statement.setString(8, issuedBy);
            statement.setString(9, codec.toJson(type, canonical));
            statement.executeUpdate();
        }

        writeIndex(connection, id, type, canonical);

        return new Document(id, type.id(), owner, number, DocumentStatus.ACTIVE, issuedAt, expiresAt,
                issuedBy, canonical);
    }

    /**
     * Оставляет в документе только объявленные типом поля и проверяет,
     * что передано не больше этого.
     */
    private Map<String, FieldValue> canonicalize(DocumentType type, Map<String, FieldValue> values) {
        Map<String, FieldValue> canonical = new LinkedHashMap<>();
        for (FieldDefinition field : type.fields()) {
            FieldValue value = values.get(field.key());
            if (value != null) {
                canonical.put(field.key(), value);
            }
        }
        if (canonical.size() != values.size()) {
            Set<String> unknown = new LinkedHashSet<>(values.keySet());
            unknown.removeAll(canonical.keySet());
            throw new FieldValueException("Тип документа «" + type.id()
                    + "» не описывает поля: " + String.join(", ", unknown));
        }
        return canonical;
    }

    /** Находит документ по внутреннему идентификатору. */
    public CompletableFuture<Optional<Document>> byId(String id) {
        return executor.supply(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT " + COLUMNS + " FROM document WHERE id = ?")) {
                statement.setString(1, id);
                try (ResultSet rs = statement.executeQuery()) {
                    return rs.next() ? read(rs) : Optional.empty();
                }
            }
        });
    }

    /** Все документы владельца в порядке выдачи. */
    public CompletableFuture<List<Document>> byOwner(UUID owner) {
        return executor.supply(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT " + COLUMNS + " FROM document WHERE owner_uuid = ? ORDER BY issued_at")) {
                statement.setString(1, owner.toString());
                return readAll(statement);
            }
        });
    }

    /**
     * Последний по выдаче документ владельца заданного типа с заданным
     * статусом.
     */
    public CompletableFuture<Optional<Document>> byOwnerAndType(UUID owner, String typeId, DocumentStatus status) {
        return executor.supply(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT " + COLUMNS + " FROM document WHERE owner_uuid = ? AND type = ? AND status = ?"
                            + " ORDER BY issued_at DESC")) {
                statement.setString(1, owner.toString());
                statement.setString(2, typeId);
                statement.setString(3, status.name());
                try (ResultSet rs = statement.executeQuery()) {
                    return rs.next() ? read(rs) : Optional.empty();
                }
            }
        });
    }

    /**
     * Применяет правку значений: переписывает {@code data} и индекс.
     *
     * <p>Номер, владелец, срок и статус не трогаются. Значения
     * проверяются по типу, как при выдаче.
     *
     * @param id     идентификатор документа
     * @param values новый набор значений
     */
    public CompletableFuture<Document> updateValues(String id, Map<String, FieldValue> values) {
        return executor.inTransaction(connection -> {
            Document previous = requireDocument(connection, id);
            DocumentType type = types.byId(previous.type());
            Map<String, FieldValue> canonical = canonicalize(type, values);

            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE document SET data = ? WHERE id = ?")) {
                statement.setString(1, codec.toJson(type, canonical));
                statement.setString(2, id);
                statement.executeUpdate();
            }

            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM document_index WHERE document_id = ?")) {
                statement.setString(1, id);
                statement.executeUpdate();
            }
            writeIndex(connection, id, type, canonical);

            return new Document(previous.id(), previous.type(), previous.owner(), previous.number(),
                    previous.status(), previous.issuedAt(), previous.expiresAt(), previous.issuedBy(), canonical);
        });
    }

    /**
     * Переводит документ в новый статус.
     *
     * <p>Возвращает прежний статус и признак того, изменился ли он.
     *
     * @param id     идентификатор документа
     * @param status новый статус
     */
    public CompletableFuture<StatusChange> setStatus(String id, DocumentStatus status) {
        return executor.inTransaction(connection -> {
            DocumentStatus previous = currentStatus(connection, id);
            if (previous == null) {
                throw new DocumentNotFoundException("Документ не найден: " + id);
            }
            boolean changed = false;
            if (previous != status) {
                int updated;
                try (PreparedStatement statement = connection.prepareStatement(
                        "UPDATE document SET status = ? WHERE id = ? AND status = ?")) {
                    statement.setString(1, status.name());
                    statement.setString(2, id);
                    statement.setString(3, previous.name());
                    updated = statement.executeUpdate();
                }
                changed = updated != 0;
            }
            return new StatusChange(previous, changed);
        });
    }

    /**
     * Ищет документы по индексу: значение поля содержит запрос
     * независимо от регистра.
     *
     * @param fieldKey ключ текстового поля
     * @param query    поисковая строка
     * @return документы в порядке выдачи, не больше {@link #DEFAULT_SEARCH_LIMIT}
     */
    public CompletableFuture<List<Document>> search(String fieldKey, String query) {
        return search(fieldKey, query, DEFAULT_SEARCH_LIMIT);
    }

    /**
     * Ищет документы по индексу с явным лимитом.
     *
     * <p>Запрос короче {@link #MIN_QUERY_LENGTH} символов не выполняется и
     * сразу возвращается пустой список. Лимит, переданный {@code limit},
     * не может быть ни отрицательным, ни нулевым.
     *
     * @param fieldKey ключ текстового поля
     * @param query    поисковая строка
     * @param limit    максимум возвращаемых документов, больше нуля
     * @return документы в порядке выдачи, не больше {@code limit}; при
     *         неположительном лимите — future, завершённый
     *         {@link IllegalArgumentException}
     */
    public CompletableFuture<List<Document>> search(String fieldKey, String query, int limit) {
        if (limit <= 0) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException(
                            "Лимит поиска документов должен быть положительным, получено: " + limit));
        }
        String trimmed = query.trim().toLowerCase(Locale.ROOT);
        if (trimmed.length() < MIN_QUERY_LENGTH) {
            return CompletableFuture.completedFuture(List.of());
        }
        String pattern = "%" + escapeLike(trimmed) + "%";
        return executor.supply(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT d." + COLUMNS.replace(", ", ", d.") + " FROM document d"
                            + " JOIN document_index i ON i.document_id = d.id"
                            + " WHERE i.field_key = ? AND i.value_norm LIKE ?"
                            + " ESCAPE '" + LIKE_ESCAPE + "'"
                            + " ORDER BY d.issued_at LIMIT ?")) {
                statement.setString(1, fieldKey);
                statement.setString(2, pattern);
                statement.setInt(3, limit);
                return readAll(statement);
            }
        });
    }

    /**
     * Экранирует спецсимволы LIKE ({@code %}, {@code _} и сам escape),
     * чтобы запрос искал буквально, а не как шаблон.
     */
    private static String escapeLike(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == LIKE_ESCAPE || c == '%' || c == '_') {
                escaped.append(LIKE_ESCAPE);
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * Переводит в {@code EXPIRED} и возвращает документы, просроченные
     * к {@code now} и ещё числящиеся ACTIVE.
     *
     * <p>Возвращаются только документы, реально перешедшие в
     * {@code EXPIRED} в этом вызове. Если такой документ нельзя
     * перечитать обратно (повреждён или тип не описан), это
     * логируется, и документ в результат не попадает.
     */
    public CompletableFuture<List<Document>> markExpired(Instant now) {
        return executor.inTransaction(connection -> {
            List<String> overdueIds = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT id FROM document WHERE status = ? AND expires_at IS NOT NULL AND expires_at < ?")) {
                statement.setString(1, DocumentStatus.ACTIVE.name());
                statement.setLong(2, now.toEpochMilli());
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        overdueIds.add(rs.getString(1));
                    }
                }
            }
            if (overdueIds.isEmpty()) {
                return List.of();
            }

            List<String> transitionedIds = new ArrayList<>(overdueIds.size());
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE document SET status = ? WHERE id = ? AND status = ?")) {
                for (String id : overdueIds) {
                    statement.setString(1, DocumentStatus.EXPIRED.name());
                    statement.setString(2, id);
                    statement.setString(3, DocumentStatus.ACTIVE.name());
                    statement.addBatch();
                }
                int[] updateCounts = statement.executeBatch();
                for (int i = 0; i < overdueIds.size(); i++) {
                    if (updateCounts[i] != 0) {
                        transitionedIds.add(overdueIds.get(i));
                    }
                }
            }

            if (transitionedIds.isEmpty()) {
                return List.of();
            }

            List<Document> expired = new ArrayList<>(transitionedIds.size());
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT " + COLUMNS + " FROM document WHERE id = ?")) {
                for (String id : transitionedIds) {
                    statement.setString(1, id);
                    try (ResultSet rs = statement.executeQuery()) {
                        if (rs.next()) {
                            Optional<Document> document = read(rs);
                            if (document.isPresent()) {
                                expired.add(document.get());
                            } else {
                                LOGGER.warning("Документ " + id + " переведён в EXPIRED, но не может быть прочитан "
                                        + "обратно (тип не описан или данные повреждены) — "
                                        + "событие истечения для него не будет создано");
                            }
                        }
                    }
                }
            }
            return expired;
        });
    }

    /** Документы владельца, уже истёкшие, но ещё не отмеченные как уведомлённые. */
    public CompletableFuture<List<Document>> unnotifiedExpired(UUID owner) {
        return executor.supply(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT " + COLUMNS + " FROM document WHERE owner_uuid = ? AND status = ?"
                            + " AND expiry_notified = 0")) {
                statement.setString(1, owner.toString());
                statement.setString(2, DocumentStatus.EXPIRED.name());
                return readAll(statement);
            }
        });
    }

    /** Отмечает документ уведомлённым об истечении. */
    public CompletableFuture<Void> markExpiryNotified(String documentId) {
        return executor.supply(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE document SET expiry_notified = 1 WHERE id = ?")) {
                statement.setString(1, documentId);
                statement.executeUpdate();
            }
            return null;
        });
    }

    /** Гарантирует наличие записи гражданина до вставки внешних ссылок. */
    void ensureCitizen(Connection connection, UUID owner) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT OR IGNORE INTO citizen (uuid, created_at, last_known_name) VALUES (?, ?, '')")) {
            statement.setString(1, owner.toString());
            statement.setLong(2, Instant.now().toEpochMilli());
            statement.executeUpdate();
        }
    }

    private void writeIndex(Connection connection, String documentId, DocumentType type,
                            Map<String, FieldValue> values) throws SQLException {
        List<IndexEntry> entries = codec.indexEntries(type, values);
        if (entries.isEmpty()) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO document_index (document_id, field_key, value_text, value_norm, value_num)"
                        + " VALUES (?, ?, ?, ?, ?)")) {
            for (IndexEntry entry : entries) {
                statement.setString(1, documentId);
                statement.setString(2, entry.fieldKey());
                statement.setString(3, entry.valueText());
                statement.setString(4, entry.valueNorm());
                if (entry.valueNum() == null) {
                    statement.setNull(5, Types.REAL);
                } else {
                    statement.setDouble(5, entry.valueNum());
                }
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private Document requireDocument(Connection connection, String id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM document WHERE id = ?")) {
            statement.setString(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    throw new DocumentNotFoundException("Документ не найден: " + id);
                }
                return buildDocument(rs);
            }
        }
    }

    private DocumentStatus currentStatus(Connection connection, String id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT status FROM document WHERE id = ?")) {
            statement.setString(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                String raw = rs.getString(1);
                try {
                    return DocumentStatus.valueOf(raw);
                } catch (IllegalArgumentException e) {
                    throw new FieldValueException("Документ " + id + " повреждён (некорректный status «"
                            + raw + "»): " + e.getMessage(), e);
                }
            }
        }
    }

    private List<Document> readAll(PreparedStatement statement) throws SQLException {
        List<Document> documents = new ArrayList<>();
        try (ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                read(rs).ifPresent(documents::add);
            }
        }
        return documents;
    }

    private Optional<Document> read(ResultSet rs) throws SQLException {
        try {
            return Optional.of(buildDocument(rs));
        } catch (DocumentTypeException e) {
            return Optional.empty();
        } catch (FieldValueException e) {
            LOGGER.warning(e.getMessage() + " — пропущен");
            return Optional.empty();
        }
    }

    /**
     * Собирает {@link Document} из строки. Неизвестный {@code type}
     * приводит к {@link DocumentTypeException}; нечитаемый {@code data}
     * и некорректные колонки (невалидный статус или UUID, NULL там, где
     * его быть не должно) — к {@link FieldValueException}. {@link #read}
     * ловит оба исключения и оставляет такой документ вне выборки, чтобы
     * одна битая строка не роняла весь {@link #readAll}.
     */
    private Document buildDocument(ResultSet rs) throws SQLException {
        String id = rs.getString("id");
        String typeId = rs.getString("type");
        DocumentType type = types.byId(typeId);
        if (type == null) {
            throw new DocumentTypeException("Тип документа «" + typeId + "» не описан ни в одном"
                    + " конфигурационном файле — документ " + id + " не читается");
        }
        long expiresAtMillis = rs.getLong("expires_at");
        boolean expiresAtIsNull = rs.wasNull();
        Map<String, FieldValue> values;
        try {
            values = new LinkedHashMap<>(codec.fromJson(type, rs.getString("data")));
        } catch (FieldValueException e) {
            throw new FieldValueException("Документ " + id + " повреждён (не читается data): "
                    + e.getMessage(), e);
        }
        try {
            return new Document(
                    id,
                    typeId,
                    UUID.fromString(rs.getString("owner_uuid")),
                    rs.getString("number"),
                    DocumentStatus.valueOf(rs.getString("status")),
                    Instant.ofEpochMilli(rs.getLong("issued_at")),
                    expiresAtIsNull ? null : Instant.ofEpochMilli(expiresAtMillis),
                    rs.getString("issued_by"),
                    values);
        } catch (RuntimeException e) {
            throw new FieldValueException("Документ " + id + " повреждён (некорректные поля):"
                    + " " + e.getMessage(), e);
        }
    }

    private void setNullableInstant(PreparedStatement statement, int index, Instant value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.BIGINT);
        } else {
            statement.setLong(index, value.toEpochMilli());
        }
    }
}
