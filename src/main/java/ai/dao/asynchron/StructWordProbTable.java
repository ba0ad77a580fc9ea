/*
 * Accumulates a frequency for each (uids, kid) pair in struct_word_prob, adding to rows that
 * already exist.
 */
package ai.dao.asynchron;

import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class StructWordProbTable {

    /** Adds the frequencies of (uids, kid) pairs. */
    public void update(Map<Pair<String, Long>, Double> buffer, IConn conn) throws SQLException {
        for (Map.Entry<Pair<String, Long>, Double> e : buffer.entrySet()) {
            // Each entry is one statement; the duplicate case needs a unique key over uids and
            // kid, and then an existing freq of 2.0 plus a buffered 0.5 becomes 2.5.
            BaseIndex.update(conn, "INSERT INTO struct_word_prob (uids, kid, freq) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE freq = freq + VALUES(freq)",
                    e.getKey().getLeft(), e.getKey().getRight(), e.getValue());
        }
    }
}
