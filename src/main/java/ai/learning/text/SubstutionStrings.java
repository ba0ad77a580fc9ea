/*
 * Builds SubstitutionString values from whitespace-split text, either with no substitutions or by
 * greedy longest match against a phrase-to-id dictionary.
 */
package ai.learning.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubstutionStrings {

    public static SubstitutionString parseTextRaw(String text) {
        return new SubstitutionString(units(text), new HashMap<>(), new HashMap<>(), 0);
    }

    /** Left to right, the longest run of units equal to a key's units becomes one unit substituted by the key's id. */
    public static SubstitutionString parseTextWithSubstitution(String text, Map<String, Integer> dict) {
        Map<List<String>, Integer> keys = new HashMap<>();
        // The longest key's unit count caps the window tried at each position.
        int longest = 0;
        for (Map.Entry<String, Integer> entry : dict.entrySet()) {
            List<String> key = units(entry.getKey());
            keys.put(key, entry.getValue());
            longest = Math.max(longest, key.size());
        }
        List<String> words = units(text);
        List<String> units = new ArrayList<>();
        Map<Integer, Integer> positions = new HashMap<>();
        Map<Integer, SubstitutionString> substituted = new HashMap<>();
        for (int i = 0; i < words.size();) {
            int n = Math.min(longest, words.size() - i);
            while (n > 0 && !keys.containsKey(words.subList(i, i + n))) --n;
            if (n > 0) {
                Integer id = keys.get(words.subList(i, i + n));
                String phrase = String.join(" ", words.subList(i, i + n));
                // The position is the index in the output units, not in the input words, because
                // each matched phrase shrinks to one unit.
                positions.put(units.size(), id);
                // If the same id matches twice, the later phrase replaces the earlier one.
                substituted.put(id, parseTextRaw(phrase));
                units.add(phrase);
                i += n;
            } else {
                units.add(words.get(i++));
            }
        }
        return new SubstitutionString(units, positions, substituted, 0);
    }

    private static List<String> units(String text) {
        // Blank text gives an empty list, and any run of whitespace separates units; a blank
        // dictionary key becomes an empty list, which the n > 0 check never matches.
        return text.trim().isEmpty() ? new ArrayList<>() : Arrays.asList(text.trim().split("\\s+"));
    }
}
