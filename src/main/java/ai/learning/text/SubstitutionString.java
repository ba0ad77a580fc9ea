/*
 * Holds a text as a list of units, where some positions stand for a node id and each id maps to
 * the sub-string it replaces. The offset records where the units start in the parent text:
 * kshingles sets it and overlapsWith compares it. Equality looks only at units and positions, so
 * shingles from different offsets can be equal.
 */
package ai.learning.text;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Units of a text, some of them substituted by a node id. */
@AllArgsConstructor
@EqualsAndHashCode(of = { "units", "subsitutionPositions" })
public class SubstitutionString {

    // A substituted unit holds the whole phrase, e.g. "new york" as one unit.
    private final List<String> units;
    @Getter
    private final Map<Integer, Integer> subsitutionPositions;
    @Getter
    private final Map<Integer, SubstitutionString> substitutionWords;
    // Offset of the first unit within the text this was cut from; it is 0 for a parsed text.
    private final int offset;

    public int length() {
        return units.size();
    }

    public List<SubstitutionString> kshingles(int k) {
        List<SubstitutionString> result = new ArrayList<>();
        // Windows of k consecutive units: 5 units with k = 3 give 3 shingles at offsets +0, +1 and
        // +2; a k larger than the length gives none.
        for (int i = 0; i + k <= units.size(); ++i) {
            Map<Integer, Integer> positions = new HashMap<>();
            Map<Integer, SubstitutionString> words = new HashMap<>();
            for (int p = i; p < i + k; ++p) {
                Integer uid = subsitutionPositions.get(p);
                if (uid != null) {
                    // Positions are re-based to the window, so a substitution at unit 3 becomes
                    // position 1 in the window that starts at unit 2.
                    positions.put(p - i, uid);
                    words.put(uid, substitutionWords.get(uid));
                }
            }
            // The copy keeps each shingle independent of this string's unit list.
            result.add(new SubstitutionString(new ArrayList<>(units.subList(i, i + k)), positions, words, offset + i));
        }
        return result;
    }

    public boolean overlapsWith(SubstitutionString other) {
        // Spans are half open: offset 0 with length 3 and offset 3 with length 2 do not overlap.
        return offset < other.offset + other.length() && other.offset < offset + length();
    }

    public SubstitutionString changeOfSubstitution(Map<Integer, SubstitutionString> words) {
        Map<Integer, SubstitutionString> changed = new HashMap<>(substitutionWords);
        // Replaces only ids that are already present; ids found only in words are ignored.
        changed.replaceAll((uid, current) -> words.getOrDefault(uid, current));
        return new SubstitutionString(units, subsitutionPositions, changed, offset);
    }

    public String toFullString() {
        return join(true);
    }

    @Override
    public String toString() {
        return join(false);
    }

    private String join(boolean full) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < units.size(); ++i) {
            Integer uid = subsitutionPositions.get(i);
            parts.add(uid == null ? units.get(i) : full ? substitutionWords.get(uid).toFullString() : "(" + uid + ")");
        }
        return String.join(" ", parts);
    }
}
