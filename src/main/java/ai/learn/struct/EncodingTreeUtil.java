/*
 * Parses parenthesised encodings into StructEncodingTree values and extracts their numeric leaves.
 * Parsing is recursive descent over a shared cursor: parseNodes reads a run of sibling groups and
 * recurses when a group opens with another parenthesis, and node collapses any list of exactly one
 * child into that child.
 */
package ai.learn.struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EncodingTreeUtil {

    /**
     * Matches a leaf such as "(12)" or "(-3)" and captures its number.
     */
    private static final Pattern NUMERIC_LEAF = Pattern.compile("\\((-?\\d+)\\)");

    /** Reads an encoding; several top-level nodes get one parent, a node with a single child is replaced by it. */
    public static StructEncodingTree parseStructTree(String encoding) {
        // A one-element array acts as a cursor that every recursive call advances.
        int[] pos = { 0 };
        return node(",", parseNodes(encoding, pos));
    }

    public static EncodingTree parseNodeTree(String encoding) {
        // Gives the same tree as parseStructTree, typed as the interface.
        return parseStructTree(encoding);
    }

    /** @return the numeric leaves of the encoding, sorted ascending. */
    public static List<Integer> encoding2NodeList(String encoding) {
        // For example "((3)(1))" yields [1, 3].
        List<Integer> nodes = new ArrayList<>();
        Matcher m = NUMERIC_LEAF.matcher(encoding);
        while (m.find()) nodes.add(Integer.parseInt(m.group(1)));
        Collections.sort(nodes);
        return nodes;
    }

    private static List<StructEncodingTree> parseNodes(String encoding, int[] pos) {
        List<StructEncodingTree> nodes = new ArrayList<>();
        // Stops at a ')' or at the end of the string, handing control back to the caller, which
        // then steps past that ')'.
        while (pos[0] < encoding.length() && encoding.charAt(pos[0]) == '(') {
            ++pos[0];
            if (pos[0] < encoding.length() && encoding.charAt(pos[0]) == '(') {
                nodes.add(node(",", parseNodes(encoding, pos)));
            } else {
                // A leaf runs to the next ')', e.g. "a" in "(a)(b)"; if no ')' follows, indexOf
                // returns -1 and substring throws.
                int end = encoding.indexOf(')', pos[0]);
                nodes.add(new StructEncodingTree(encoding.substring(pos[0], end), new ArrayList<>()));
                pos[0] = end;
            }
            // Steps past the ')' that closes this group.
            ++pos[0];
        }
        return nodes;
    }

    private static StructEncodingTree node(String value, List<StructEncodingTree> children) {
        // "((1)(2))" gives a ',' node over leaves 1 and 2, while "((1))" collapses to leaf 1
        // alone.
        return children.size() == 1 ? children.get(0) : new StructEncodingTree(value, new ArrayList<EncodingTree>(children));
    }
}
