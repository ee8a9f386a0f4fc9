package dev.calnoro.storage;

import java.io.File;

import javax.sql.DataSource;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/** Хранилище в файле SQLite, с включёнными внешними ключами. */
public final class SqliteStorage implements Storage {

    private final SQLiteDataSource dataSource;

    public SqliteStorage(File file) {
        SQLiteConfig config = new SQLiteConfig();
        config.enforceForeignKeys(true);
        dataSource = new SQLiteDataSource(config);
        dataSource.setUrl("jdbc:sqlite:" + file.getAbsolutePath());
    }

    @Override
    public DataSource dataSource() {
        return dataSource;
    }

    @Override
    public String dialect() {
        return "sqlite";
    }

    /** Соединения открываются на каждую работу, держать открытым нечего. */
    @Override
    public void close() {
    }
}
