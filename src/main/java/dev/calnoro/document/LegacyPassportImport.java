package dev.calnoro.document;

import dev.calnoro.storage.StorageExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * One-shot import of the legacy {@code passports} table into passport documents. Runs at most once,
 * recorded as schema version {@value #MARKER_VERSION}; nothing happens when the legacy table is absent.
 *
 * <p>Field mapping: {@code rp_name} splits into given/family name by the first space; the other
 * columns import into the same-named fields. {@code spouse_name} re-links by document reference: the
 * imported passport document gets a {@code spouse} reference to whichever uuid owns that display
 * name, resolvable in one pass because all rows carry their original uuid. Rows whose uuid does not
 * parse are skipped.
 */
public final class LegacyPassportImport {

    private static final Logger LOGGER = Logger.getLogger(LegacyPassportImport.class.getName());

    private static final int MARKER_VERSION = 50;

    private final StorageExecutor executor;
    private final DocumentRepository repository;
    private final FieldValueCodec codec;

    public LegacyPassportImport(StorageExecutor executor, DocumentRepository repository, FieldValueCodec codec) {
        this.executor = executor;
        this.repository = repository;
        this.codec = codec;
    }

    private record LegacyRow(UUID uuid, String rpName, String birthDate, String birthPlace,
                             String maritalStatus, String profession, String citizenship,
                             String spouseName) {
    }

    /**
     * Imports the legacy passport table if this database hasn't been imported yet, and updates
     * {@code citizen.last_known_name} from each imported name. Safe to call on every startup.
     */
    public CompletableFuture<ImportResult> runIfNeeded(DocumentType passportType) {
        return executor.inTransaction(connection -> {
            if (alreadyImported(connection) || !legacyTableExists(connection)) {
                return ImportResult.notNeeded();
            }

            AtomicInteger skippedRows = new AtomicInteger();
            AtomicInteger skippedFields = new AtomicInteger();
            AtomicInteger unresolvedSpouses = new AtomicInteger();

            List<LegacyRow> rows = readLegacyRows(connection, skippedRows);

            // Two passes so spouse references resolve regardless of row order.
            Map<String, UUID> byName = new HashMap<>();
            for (LegacyRow row : rows) {
                if (row.rpName() != null && !row.rpName().isBlank()) {
                    byName.put(normalize(row.rpName()), row.uuid());
                }
            }

            int imported = 0;
            for (LegacyRow row : rows) {
                Map<String, FieldValue> values = values(passportType, row, byName, skippedFields, unresolvedSpouses);
                repository.write(connection, passportType, row.uuid(), "IMPORT", values);
                updateKnownName(connection, row);
                imported++;
            }

            markImported(connection, imported);

            if (unresolvedSpouses.get() > 0) {
                LOGGER.warning("Импорт паспортов: " + unresolvedSpouses.get()
                        + " нерезолвленных ссылок на супругов (восстановим из старой таблицы)");
            }
            return new ImportResult(true, imported, skippedRows.get(), skippedFields.get(), unresolvedSpouses.get());
        });
    }

    private Map<String, FieldValue> values(DocumentType type, LegacyRow row, Map<String, UUID> byName,
                                           AtomicInteger skippedFields, AtomicInteger unresolvedSpouses) {
        Map<String, FieldValue> values = new LinkedHashMap<>();
        String[] name = splitName(row.rpName());
        put(values, type, "given_name", name[0], skippedFields);
        put(values, type, "family_name", name[1], skippedFields);
        put(values, type, "birth_date", row.birthDate(), skippedFields);
        put(values, type, "birth_place", row.birthPlace(), skippedFields);
        put(values, type, "marital_status", row.maritalStatus(), skippedFields);
        put(values, type, "profession", row.profession(), skippedFields);
        put(values, type, "citizenship", row.citizenship(), skippedFields);

        if (row.spouseName() != null && !row.spouseName().isBlank()) {
            UUID spouse = byName.get(normalize(row.spouseName()));
            if (spouse != null && !spouse.equals(row.uuid())) {
                put(values, type, "spouse", spouse.toString(), skippedFields);
            } else {
                unresolvedSpouses.incrementAndGet();
            }
        }
        return values;
    }

    private void put(Map<String, FieldValue> values, DocumentType type, String key, String raw,
                     AtomicInteger skippedFields) {
        if (raw == null || raw.isBlank()) {
            return;
        }
        FieldDefinition field = type.field(key).orElse(null);
        if (field == null) {
            return;
        }
        try {
            values.put(key, codec.parse(field, raw));
        } catch (FieldValueException ignored) {
            // A legacy value the typed field cannot represent is dropped, not blocking the import.
            skippedFields.incrementAndGet();
        }
    }

    /**
     * Splits a display name by the first space: "Иван Иванов" -> given "Иван", family
     * "Иванов"; single-word names become the given name alone.
     */
    private String[] splitName(String rpName) {
        if (rpName == null || rpName.isBlank()) {
            return new String[] {null, null};
        }
        String trimmed = rpName.trim();
        int space = trimmed.indexOf(' ');
        if (space < 0) {
            return new String[] {trimmed, null};
        }
        return new String[] {trimmed.substring(0, space), trimmed.substring(space + 1).trim()};
    }

    private String normalize(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private boolean alreadyImported(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM schema_version WHERE version = ?")) {
            statement.setInt(1, MARKER_VERSION);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next();
            }
        }
    }

    private boolean legacyTableExists(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(
                     "SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'passports'")) {
            return rs.next();
        }
    }

    private List<LegacyRow> readLegacyRows(Connection connection, AtomicInteger skipped) throws SQLException {
        List<LegacyRow> rows = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(
                     "SELECT uuid, rp_name, birth_date, birth_place, marital_status, profession,"
                             + " citizenship, spouse_name FROM passports")) {
            while (rs.next()) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(rs.getString("uuid"));
                } catch (IllegalArgumentException | NullPointerException badUuid) {
                    // A row with a missing or malformed uuid is skipped; it cannot block the import.
                    skipped.incrementAndGet();
                    continue;
                }
                rows.add(new LegacyRow(uuid, rs.getString("rp_name"), rs.getString("birth_date"),
                        rs.getString("birth_place"), rs.getString("marital_status"),
                        rs.getString("profession"), rs.getString("citizenship"),
                        rs.getString("spouse_name")));
            }
        }
        return rows;
    }

    private void updateKnownName(Connection connection, LegacyRow row) throws SQLException {
        if (row.rpName() == null || row.rpName().isBlank()) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE citizen SET last_known_name = ? WHERE uuid = ?")) {
            statement.setString(1, row.rpName().trim());
            statement.setString(2, row.uuid().toString());
            statement.executeUpdate();
        }
    }

    private void markImported(Connection connection, int imported) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO schema_version (version, description, applied_at) VALUES (?, ?, ?)")) {
            statement.setInt(1, MARKER_VERSION);
            statement.setString(2, "импорт паспортов версии 1: " + imported);
            statement.setLong(3, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }
}
