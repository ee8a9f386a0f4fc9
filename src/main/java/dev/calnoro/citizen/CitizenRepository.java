/*
 * Stores citizens in the citizen table, keyed by the uuid string, with created_at kept as epoch
 * milliseconds. findOrCreate selects and then inserts on the same connection given by
 * inTransaction. It returns the new Citizen with the in-memory instant, which the join listener
 * compares with the join time to spot newly created citizens.
 */
package dev.calnoro.citizen;

import dev.calnoro.storage.StorageExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Гражданин — ядро уровня реестра. Операции выполняются через
 * {@link StorageExecutor} и возвращают {@link CompletableFuture}.
 */
public final class CitizenRepository {

    private final StorageExecutor executor;

    public CitizenRepository(StorageExecutor executor) {
        this.executor = executor;
    }

    /** Возвращает существующего гражданина по uuid или создаёт нового. */
    public CompletableFuture<Citizen> findOrCreate(UUID uuid, String currentName) {
        return executor.inTransaction(connection -> {
            // A returning citizen is returned as stored, with the old nick; updating the nick is
            // left to the caller.
            Citizen existing = find(connection, uuid);
            if (existing != null) {
                return existing;
            }
            // The table keeps only milliseconds, but the returned record keeps full precision, so
            // this call and a later read of the same row can differ below one millisecond.
            Instant now = Instant.now();
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO citizen (uuid, created_at, last_known_name) VALUES (?, ?, ?)")) {
                ps.setString(1, uuid.toString());
                ps.setLong(2, now.toEpochMilli());
                ps.setString(3, currentName);
                ps.executeUpdate();
            }
            return new Citizen(uuid, now, currentName);
        });
    }

    /** Обновляет сохранённый ник гражданина. */
    public CompletableFuture<Void> updateLastKnownName(UUID uuid, String currentName) {
        // run is used because no value is returned.
        return executor.run(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE citizen SET last_known_name = ? WHERE uuid = ?")) {
                ps.setString(1, currentName);
                ps.setString(2, uuid.toString());
                // If no row has this uuid, nothing is updated and no error is raised.
                ps.executeUpdate();
            }
        });
    }

    private Citizen find(Connection connection, UUID uuid) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT created_at, last_known_name FROM citizen WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Null is how findOrCreate knows it has to insert.
                if (!rs.next()) {
                    return null;
                }
                // Columns are read by position in the order of the SELECT: created_at first, then
                // last_known_name.
                return new Citizen(uuid, Instant.ofEpochMilli(rs.getLong(1)), rs.getString(2));
            }
        }
    }
}
