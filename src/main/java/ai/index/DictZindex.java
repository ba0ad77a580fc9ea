/*
 * Maps dictionary ids (did) to node ids (nid) and back through dict_zindex.
 */
package ai.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DictZindex extends BaseIndex {

    public Map<Integer, Integer> getNidByDid(Collection<Integer> dids) {
        Map<Integer, Integer> result = new HashMap<>();
        // The dids are spliced into the SQL as literals through inList; an empty collection
        // becomes IN (NULL) and yields an empty map.
        for (Object[] row : query("SELECT did, nid FROM dict_zindex WHERE did IN " + inList(dids))) {
            // If a did has several rows, the last row read wins.
            result.put((Integer) row[0], (Integer) row[1]);
        }
        return result;
    }

    public Collection<Integer> getDidByNid(int nid) {
        List<Integer> result = new ArrayList<>();
        // Sorted by did so the returned order is stable.
        for (Object[] row : query("SELECT did FROM dict_zindex WHERE nid = ? ORDER BY did", nid)) {
            result.add((Integer) row[0]);
        }
        return result;
    }
}
