package ai.index.unindex.impl;

import ai.index.BaseIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UniDict extends BaseIndex {

    /** @return every entry whose text occurs inside the text, text to did. */
    public Map<String, Integer> lookupByPlainText(String text) {
        return lookup("SELECT text, did FROM uni_dict WHERE", text);
    }

    public String getPlainText(int did) {
        List<Object[]> rows = query("SELECT text FROM uni_dict WHERE did = ?", did);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    /** @return the entries whose text contains the text or is contained in it, did to shorter / longer length. */
    public Map<Integer, Double> matchHitByPlainTextFuzzy(String text) {
        return hit("SELECT did, text FROM uni_dict WHERE", text);
    }

    protected static Map<String, Integer> lookup(String select, String text) {
        Map<String, Integer> result = new HashMap<>();
        for (Object[] row : query(select + " LOCATE(text, ?) > 0", text)) {
            result.put((String) row[0], (Integer) row[1]);
        }
        return result;
    }

    protected static Map<Integer, Double> hit(String select, String text) {
        Map<Integer, Double> result = new HashMap<>();
        for (Object[] row : query(select + " (LOCATE(text, ?) > 0 OR LOCATE(?, text) > 0)", text, text)) {
            int a = ((String) row[1]).length();
            int b = text.length();
            result.put((Integer) row[0], (double) Math.min(a, b) / Math.max(a, b));
        }
        return result;
    }
}
