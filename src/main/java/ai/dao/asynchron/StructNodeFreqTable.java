package ai.dao.asynchron;

import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StructNodeFreqTable {

    /** Adds the frequencies of node sets, each written as its ids joined by single spaces. */
    public void incrementTable(Map<List<Integer>, Double> buffer, IConn conn) throws SQLException {
        for (Map.Entry<List<Integer>, Double> e : buffer.entrySet()) {
            String nodes = e.getKey().stream().map(String::valueOf).collect(Collectors.joining(" "));
            BaseIndex.update(conn, "INSERT INTO struct_node_freq (nodes, freq) VALUES (?, ?) ON DUPLICATE KEY UPDATE freq = freq + VALUES(freq)",
                    nodes, e.getValue());
        }
    }
}
