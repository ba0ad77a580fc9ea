package ai.dao.asynchron;

import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Frequencies of encodings in struct_freq, each under its own id (kid). */
public class IndexedFrequencyTable<T extends Number> {

    /** @return the ids of the keys that are in the table. */
    public Map<String, Long> getKid(Collection<String> keys, IConn conn) throws SQLException {
        Map<String, Long> result = new HashMap<>();
        for (String key : keys) {
            List<Object[]> rows = BaseIndex.query(conn, "SELECT kid FROM struct_freq WHERE encoding = ?", key);
            if (!rows.isEmpty()) result.put(key, (Long) rows.get(0)[0]);
        }
        return result;
    }

    /** Adds the values, inserting new keys; @return the ids of the keys. */
    public Map<String, Long> incrementTableWithIdx(Map<String, T> buffer, IConn conn) throws SQLException {
        for (Map.Entry<String, T> e : buffer.entrySet()) {
            BaseIndex.update(conn, "INSERT INTO struct_freq (encoding, freq) VALUES (?, ?) ON DUPLICATE KEY UPDATE freq = freq + VALUES(freq)",
                    e.getKey(), e.getValue().doubleValue());
        }
        return getKid(buffer.keySet(), conn);
    }
}
