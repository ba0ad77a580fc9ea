/*
 * Reuses UniDict's lookup and hit by passing them a SELECT that joins uni_dict to dict_zindex and
 * keeps only the given nids.
 */
package ai.index.unindex.impl;

import java.util.Collection;
import java.util.Map;

/** Look-ups over the dictionary texts of the given nodes only, keyed by nid. */
public class UniDictText extends UniDict {

    public Map<String, Integer> lookupNodesByPlainText(Collection<Integer> nodes, String text) {
        // Keys are texts and values are nids; if two nids share a text, only one survives.
        return lookup(select("text, nid", nodes), text);
    }

    public Map<Integer, Double> hitNodesByPlainText(Collection<Integer> nodes, String text) {
        return hit(select("nid, text", nodes), text);
    }

    private static String select(String columns, Collection<Integer> nodes) {
        // Ends in AND so lookup and hit can append their LOCATE condition, e.g. nodes [4] gives
        // "... WHERE z.nid IN (4) AND".
        return "SELECT " + columns + " FROM uni_dict u JOIN dict_zindex z ON u.did = z.did WHERE z.nid IN " + inList(nodes) + " AND";
    }
}
