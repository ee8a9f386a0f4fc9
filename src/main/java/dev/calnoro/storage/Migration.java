package dev.calnoro.storage;

import java.sql.Connection;
import java.sql.SQLException;

public interface Migration {

    int version();

    /** Коротко — что появилось в схеме. */
    String description();

    void up(Connection connection) throws SQLException;
}
