/*
 * Static JDBC helpers shared by the index classes: bound-parameter queries that return rows as
 * Object arrays, updates, and SQL IN lists. There are two query forms: one runs on a given IConn,
 * the other opens a Conn to the default database for a single call and closes it afterwards.
 * Callers that need transactions or many statements pass their own IConn.
 */
package ai.index;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import lombok.SneakyThrows;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseIndex {

    /**
     * Close errors are dropped so that this call, made from a finally block, cannot replace the
     * exception that is already propagating.
     */
    public static void closeConnection(IConn conn) {
        try {
            if (conn != null) conn.close();
        } catch (SQLException e) {
        }
    }

    /** Runs a query on the default database; each row comes back as its column values. */
    @SneakyThrows
    public static List<Object[]> query(String sql, Object... params) {
        // Opens a new connection on every call, so running this in a loop pays for a connect each
        // time.
        IConn conn = new Conn(AiGlobalDB.defaultDB);
        try {
            return query(conn, sql, params);
        } finally {
            closeConnection(conn);
        }
    }

    public static List<Object[]> query(IConn conn, String sql, Object... params) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1, hence i + 1.
            for (int i = 0; i < params.length; ++i) ps.setObject(i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Each row array is sized to the column count, and each value keeps whatever Java
                // type the driver returns.
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; ++i) row[i] = rs.getObject(i + 1);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Same binding as query, but the affected-row count is discarded.
     */
    public static void update(IConn conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; ++i) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    /** An SQL list of ids, "(NULL)" when there is none so that IN matches nothing. */
    public static String inList(Collection<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        // For the ids [3, 7] this builds "3,7", so the method returns "(3,7)".
        for (Integer id : ids) sb.append(sb.length() > 0 ? "," : "").append(id);
        return "(" + (sb.length() > 0 ? sb : "NULL") + ")";
    }
}
