/*
 * Wraps one JDBC connection to a named database on the configured server; reset swaps in a fresh
 * connection, and every other method delegates to the current one.
 */
package ai.dao;

import ai.core.AiGlobalDB;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class Conn implements IConn {

    private final String database;
    private Connection conn;

    /**
     * Connects at once, so construction throws SQLException if the server cannot be reached.
     */
    public Conn(String database) throws SQLException {
        this.database = database;
        reset();
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        conn.setAutoCommit(autoCommit);
    }

    public void commit() throws SQLException {
        conn.commit();
    }

    public void rollback() throws SQLException {
        conn.rollback();
    }

    /**
     * Closes the old connection before opening the new one, so repeated resets do not leave
     * connections open.
     */
    public void reset() throws SQLException {
        if (conn != null) {
            conn.close();
        }
        conn = DriverManager.getConnection(AiGlobalDB.url + database, AiGlobalDB.user, AiGlobalDB.password);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return conn.prepareStatement(sql);
    }

    public void close() throws SQLException {
        conn.close();
    }
}
