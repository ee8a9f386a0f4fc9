/*
 * Checks StorageExecutor over a SQLite file in a temp folder. Migrations from CoreSchema run once
 * and are recorded in schema_version. Failures thrown inside supply and inTransaction surface
 * through the returned future. Every call returns a future that the test joins, so each assertion
 * sees finished work.
 */
package dev.calnoro.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageExecutorTest {

    @TempDir
    Path folder;

    @Test
    void migrationsAreAppliedOnceAndRecorded() {
        StorageExecutor executor = new StorageExecutor(new SqliteStorage(folder.resolve("calnoro.db").toFile()));
        // The first migrate applies and counts all three migrations. The second finds versions 1
        // to 3 recorded and applies none.
        assertEquals(3, executor.migrate(CoreSchema.migrations()).join());
        assertEquals(0, executor.migrate(CoreSchema.migrations()).join());
        List<Integer> versions = executor.supply(connection -> {
            List<Integer> found = new ArrayList<>();
            try (ResultSet rs = connection.createStatement().executeQuery("SELECT version FROM schema_version ORDER BY version")) {
                while (rs.next()) {
                    found.add(rs.getInt(1));
                }
            }
            return found;
        }).join();
        assertEquals(List.of(1, 2, 3), versions);
    }

    @Test
    void failuresReachTheFutureRuntimeAsIsSqlAsStorageExceptionAndTransactionsRollBack() {
        StorageExecutor executor = new StorageExecutor(new SqliteStorage(folder.resolve("calnoro.db").toFile()));
        executor.run(connection -> connection.createStatement().executeUpdate("CREATE TABLE t (v INTEGER)")).join();
        IllegalStateException thrown = new IllegalStateException("boom");
        // The insert runs before the throw, so the count of 0 at the end shows inTransaction
        // rolled it back.
        CompletionException runtime = assertThrows(() -> executor.inTransaction(connection -> {
            connection.createStatement().executeUpdate("INSERT INTO t VALUES (1)");
            throw thrown;
        }).join());
        // A runtime exception reaches the future unchanged, as the very same instance.
        assertSame(thrown, runtime.getCause());
        CompletionException sql = assertThrows(() -> executor.supply(connection -> {
            throw new SQLException("bad");
        }).join());
        // A SQLException is wrapped in exactly StorageException; a subclass would fail this
        // equality check.
        assertEquals(StorageException.class, sql.getCause().getClass());
        assertEquals(0, (int) executor.supply(connection -> {
            try (ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM t")) {
                rs.next();
                return rs.getInt(1);
            }
        }).join());
    }

    /**
     * join wraps a failure in CompletionException, so the helper asserts that type and returns it
     * for cause checks.
     */
    private static CompletionException assertThrows(Runnable action) {
        return org.junit.jupiter.api.Assertions.assertThrows(CompletionException.class, action::run);
    }
}
