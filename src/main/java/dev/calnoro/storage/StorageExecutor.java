/*
 * Runs all database work on one daemon thread, opening a fresh connection from Storage for each
 * job and closing it afterwards. supply, run and inTransaction all funnel into submit, which
 * completes the returned future with the result or a mapped failure. With a single worker, jobs
 * run one at a time in submission order. migrate uses inTransaction, so pending migrations and
 * their schema_version rows commit together or not at all.
 */
package dev.calnoro.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Выполняет работу с БД на одном фоновом потоке, с соединением из {@link Storage}.
 * RuntimeException из работы доходит до future как есть, SQLException — как {@link StorageException}.
 */
public final class StorageExecutor implements AutoCloseable {

    /** Работа с соединением, возвращающая результат. */
    @FunctionalInterface
    public interface SqlFunction<T> {
        T apply(Connection connection) throws SQLException;
    }

    /** Работа с соединением без результата. */
    @FunctionalInterface
    public interface SqlConsumer {
        void accept(Connection connection) throws SQLException;
    }

    private final Storage storage;
    /**
     * A daemon worker cannot keep the JVM alive on its own, and its fixed name identifies it in
     * thread dumps.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread worker = new Thread(runnable, "Calnoro-Storage");
        worker.setDaemon(true);
        return worker;
    });

    public StorageExecutor(Storage storage) {
        this.storage = storage;
    }

    public <T> CompletableFuture<T> supply(SqlFunction<T> work) {
        return submit(work, false);
    }

    public CompletableFuture<Void> run(SqlConsumer work) {
        // Adapts the consumer to supply, so the future completes with null once the work returns.
        return supply(connection -> {
            work.accept(connection);
            return null;
        });
    }

    /** Как {@link #supply}, но одной транзакцией: при любой ошибке всё откатывается. */
    public <T> CompletableFuture<T> inTransaction(SqlFunction<T> work) {
        return submit(work, true);
    }

    /**
     * Применяет миграции, чьих версий ещё нет в {@code schema_version}, одной транзакцией.
     * Возвращает число применённых.
     */
    public CompletableFuture<Integer> migrate(List<Migration> migrations) {
        return inTransaction(connection -> {
            Set<Integer> applied = new HashSet<>();
            try (Statement statement = connection.createStatement()) {
                // Created on demand, so the very first start works against an empty database.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS schema_version ("
                    + "version     INTEGER PRIMARY KEY,"
                    + "description TEXT   NOT NULL,"
                    + "applied_at  BIGINT NOT NULL)");
                try (ResultSet rs = statement.executeQuery("SELECT version FROM schema_version")) {
                    while (rs.next()) {
                        applied.add(rs.getInt(1));
                    }
                }
            }
            int count = 0;
            // Migrations run in list order, skipping recorded versions: with {1, 2} recorded and
            // versions 1 to 4 listed, 3 and 4 are applied and 2 is returned.
            for (Migration migration : migrations) {
                if (applied.contains(migration.version())) {
                    continue;
                }
                // The version row is inserted only after up() returns, in the same transaction, so
                // a failing migration leaves no row behind.
                migration.up(connection);
                try (PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO schema_version (version, description, applied_at) VALUES (?, ?, ?)")) {
                    statement.setInt(1, migration.version());
                    statement.setString(2, migration.description());
                    statement.setLong(3, System.currentTimeMillis());
                    statement.executeUpdate();
                }
                count++;
            }
            return count;
        });
    }

    private <T> CompletableFuture<T> submit(SqlFunction<T> work, boolean transaction) {
        CompletableFuture<T> future = new CompletableFuture<>();
        thread.execute(() -> {
            try (Connection connection = storage.dataSource().getConnection()) {
                // Without a transaction the work runs in whatever auto-commit mode the connection
                // was opened with.
                if (!transaction) {
                    future.complete(work.apply(connection));
                    return;
                }
                // Auto-commit is switched off so the work and the commit form one unit. On failure
                // the connection rolls back and the exception is rethrown to the outer handlers,
                // which complete the future.
                connection.setAutoCommit(false);
                try {
                    T result = work.apply(connection);
                    connection.commit();
                    future.complete(result);
                } catch (SQLException | RuntimeException e) {
                    connection.rollback();
                    throw e;
                }
            } catch (SQLException e) {
                // Catches SQLException from opening the connection, from the work, from commit and
                // from rollback, and wraps each in StorageException.
                future.completeExceptionally(new StorageException("Ошибка базы данных: " + e.getMessage(), e));
            } catch (RuntimeException e) {
                // Runtime exceptions reach the future unchanged.
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /** Дожидается уже поставленной работы и останавливает поток. */
    @Override
    public void close() {
        // shutdown refuses new work but lets queued jobs run. If ten seconds pass first, close
        // returns anyway while the daemon thread keeps working.
        thread.shutdown();
        try {
            thread.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
