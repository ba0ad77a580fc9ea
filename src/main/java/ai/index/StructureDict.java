/*
 * Finds the structure entry id for a did, and gathers the uids that make up an entry.
 */
package ai.index;

import ai.index.unindex.impl.StructureDictEntry;

import java.util.ArrayList;
import java.util.List;

public class StructureDict extends BaseIndex {

    /** @return the id of the structure entry named by the did, 0 when none. */
    public int isInstance(int did) {
        List<Object[]> rows = query("SELECT id FROM structure_dict WHERE did = ? LIMIT 1", did);
        // Returns 0 both when no row exists and when the stored id is 0.
        return rows.isEmpty() ? 0 : (Integer) rows.get(0)[0];
    }

    public StructureDictEntry find(int id) {
        List<Integer> nodes = new ArrayList<>();
        for (Object[] row : query("SELECT uid FROM structure_dict WHERE id = ?", id)) {
            nodes.add((Integer) row[0]);
        }
        // An unknown id gives an entry with an empty node list, not null.
        return new StructureDictEntry(nodes);
    }
}
