/*
 * Resolves uids to UniHash entries, keeping only the found ones keyed by uid.
 */
package ai.utils.db;

import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DBMapReduceQueryUtil {

    /** @return uid to entry, for the uids that have one. */
    public static Map<Integer, UniHashEntry> initUniHashEntries(Collection<Integer> uids, UniHash uniHash) {
        Map<Integer, UniHashEntry> entries = new HashMap<>();
        for (Integer uid : uids) {
            UniHashEntry entry = uniHash.find(uid);
            // Misses are skipped, so the map can be smaller; duplicate uids share one key.
            if (entry != null) entries.put(uid, entry);
        }
        return entries;
    }
}
