/*
 * Defines the core database schema as three ordered migrations. Each reports its version number
 * and a short description of what it adds, and has an up step that runs DDL through one Statement
 * on the supplied connection. V1 creates the citizen, document and document_index tables with
 * their indexes. V2 adds per-type number sequences and a normalized search column. V3 adds the
 * expiry-notification flag. The up steps neither commit nor record their own version.
 */
package dev.calnoro.storage;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/** Миграции, принадлежащие ядру. */
public final class CoreSchema {

    private CoreSchema() {}

    /**
     * The list is immutable and in ascending version order; a new migration belongs at the end
     * with the next version number.
     */
    public static List<Migration> migrations() {
        return List.of(new V1Initial(), new V2SequencesAndSearch(), new V3ExpiryNotification());
    }

    private static final class V1Initial implements Migration {

        @Override
        public int version() {
            return 1;
        }

        @Override
        public String description() {
            return "citizen, document, document_index";
        }

        @Override
        public void up(Connection connection) throws SQLException {
            // try-with-resources closes the statement even when a DDL step fails partway, but
            // tables already created by earlier steps stay unless the caller rolls back.
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE citizen ("
                    + "uuid            TEXT   PRIMARY KEY,"
                    + "created_at      BIGINT NOT NULL,"
                    + "last_known_name TEXT   NOT NULL DEFAULT '')");

                // Documents reference their owner with ON DELETE CASCADE, so deleting a citizen
                // removes their documents and, through document_index's own cascade, those
                // documents' index rows. expires_at is the only nullable timestamp.
                statement.executeUpdate("CREATE TABLE document ("
                    + "id         TEXT   PRIMARY KEY,"
                    + "type       TEXT   NOT NULL,"
                    + "owner_uuid TEXT   NOT NULL,"
                    + "number     TEXT   NOT NULL,"
                    + "status     TEXT   NOT NULL,"
                    + "issued_at  BIGINT NOT NULL,"
                    + "expires_at BIGINT,"
                    + "issued_by  TEXT   NOT NULL,"
                    + "data       TEXT   NOT NULL DEFAULT '{}',"
                    + "FOREIGN KEY (owner_uuid) REFERENCES citizen(uuid) ON DELETE CASCADE)");
                statement.executeUpdate(
                    "CREATE INDEX idx_document_owner ON document(owner_uuid)");
                // A document number must be unique within its type, so inserting a second document
                // of the same type with an existing number fails.
                statement.executeUpdate(
                    "CREATE UNIQUE INDEX idx_document_type_number ON document(type, number)");
                // Putting status first lets a query that filters on one status plus a range of
                // expires_at use this index.
                statement.executeUpdate(
                    "CREATE INDEX idx_document_expiry ON document(status, expires_at)");

                // Holds one row per document and field key, enforced by the composite primary key.
                // value_text and value_num are both nullable, so a row can carry either kind of
                // value.
                statement.executeUpdate("CREATE TABLE document_index ("
                    + "document_id TEXT NOT NULL,"
                    + "field_key   TEXT NOT NULL,"
                    + "value_text  TEXT,"
                    + "value_num   REAL,"
                    + "PRIMARY KEY (document_id, field_key),"
                    + "FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE)");
                statement.executeUpdate(
                    "CREATE INDEX idx_document_index_lookup ON document_index(field_key, value_text)");
            }
        }
    }

    /**
     * {@code document_sequence} и {@code document_index.value_norm} — нормализованное
     * поле поиска.
     */
    private static final class V2SequencesAndSearch implements Migration {

        @Override
        public int version() {
            return 2;
        }

        @Override
        public String description() {
            return "document_sequence, document_index.value_norm";
        }

        @Override
        public void up(Connection connection) throws SQLException {
            try (Statement statement = connection.createStatement()) {
                // Holds one counter row per document type, keyed by type.
                statement.executeUpdate("CREATE TABLE document_sequence ("
                    + "type       TEXT   PRIMARY KEY,"
                    + "next_value BIGINT NOT NULL)");
                // Added as a nullable column without a default, so rows that existed before this
                // migration hold NULL here until they are rewritten.
                statement.executeUpdate(
                    "ALTER TABLE document_index ADD COLUMN value_norm TEXT");
                statement.executeUpdate("CREATE INDEX idx_document_index_norm"
                    + " ON document_index(field_key, value_norm)");
            }
        }
    }

    /** Флаг «владельцу отправлено уведомление об истечении». */
    private static final class V3ExpiryNotification implements Migration {

        @Override
        public int version() {
            return 3;
        }

        @Override
        public String description() {
            return "document.expiry_notified";
        }

        @Override
        public void up(Connection connection) throws SQLException {
            try (Statement statement = connection.createStatement()) {
                // NOT NULL with DEFAULT 0 fills every existing document row with 0, which an added
                // NOT NULL column needs when the table already has rows.
                statement.executeUpdate("""
                    ALTER TABLE document ADD COLUMN expiry_notified INTEGER NOT NULL DEFAULT 0""");
                // Lets a query look up one owner's documents by status and notification flag.
                statement.executeUpdate("CREATE INDEX idx_document_expiry_notification"
                    + " ON document(owner_uuid, status, expiry_notified)");
            }
        }
    }
}
