package dev.calnoro.storage;

import javax.sql.DataSource;

/**
 * Exposes a DataSource and dialect name; close throws no checked exception.
 */
public interface Storage extends AutoCloseable {

    DataSource dataSource();

    /** SQL-диалект хранилища. */
    String dialect();

    @Override
    void close();
}
