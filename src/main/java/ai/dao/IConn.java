/*
 * Connection contract the index and DAO classes use, covering transaction control, reconnecting
 * and statement preparation.
 */
package ai.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface IConn {

    void setAutoCommit(boolean autoCommit) throws SQLException;

    void commit() throws SQLException;

    void rollback() throws SQLException;

    void reset() throws SQLException;

    PreparedStatement prepareStatement(String sql) throws SQLException;

    void close() throws SQLException;
}
