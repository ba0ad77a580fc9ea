/*
 * Reads the name and encoding of a uni_node row by uid.
 */
package ai.index.unindex.impl;

import ai.index.BaseIndex;

import java.util.List;

public class UniHash extends BaseIndex {

    public UniHashEntry find(int uid) {
        List<Object[]> rows = query("SELECT name, encoding FROM uni_node WHERE uid = ?", uid);
        // Returns null for an unknown uid, so callers that chain getName must check for it.
        return rows.isEmpty() ? null : new UniHashEntry((String) rows.get(0)[0], (String) rows.get(0)[1]);
    }
}
