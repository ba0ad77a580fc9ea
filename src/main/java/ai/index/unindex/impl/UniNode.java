/*
 * Reads a node's name from uni_node by uid, or null when there is no row.
 */
package ai.index.unindex.impl;

import ai.index.BaseIndex;

import java.util.List;

public class UniNode extends BaseIndex {

    public String getNameByUid(int uid) {
        List<Object[]> rows = query("SELECT name FROM uni_node WHERE uid = ?", uid);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }
}
