/*
 * Builds the product one dimension at a time, extending every partial child list with each tree of
 * the next dimension, then wraps each complete list in a ',' node.
 */
package ai.learning.mr.mapper;

import ai.learn.struct.EncodingTree;
import ai.learn.struct.StructEncodingTree;
import ai.mr.IMapper;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Every structure whose children, in order, are one tree of each dimension in bracketDiv. */
public class StructBracketCalcMapper implements IMapper {

    @Setter
    private Map<String, Object> parameters;

    @Override
    @SuppressWarnings("unchecked")
    public Object call() {
        List<Integer> bracketDiv = (List<Integer>) parameters.get("bracketDiv");
        Map<Integer, Collection<StructEncodingTree>> structTracker = (Map<Integer, Collection<StructEncodingTree>>) parameters.get("structTracker");
        List<List<EncodingTree>> childLists = new ArrayList<>();
        // Starts from a single empty list so the first dimension yields one list per tree; an
        // empty bracketDiv gives one ',' node with no children.
        childLists.add(new ArrayList<>());
        for (Integer dimension : bracketDiv) {
            List<List<EncodingTree>> next = new ArrayList<>();
            for (List<EncodingTree> children : childLists) {
                // A dimension missing from structTracker makes get return null, and the loop
                // throws NullPointerException; an empty collection empties the whole result.
                for (StructEncodingTree tree : structTracker.get(dimension)) {
                    // Copies the partial list so that the extensions of one list do not share
                    // storage.
                    List<EncodingTree> extended = new ArrayList<>(children);
                    extended.add(tree);
                    next.add(extended);
                }
            }
            // The count multiplies at each step: dimensions [1, 2] holding 3 and 2 trees give 6
            // child lists.
            childLists = next;
        }
        List<StructEncodingTree> result = new ArrayList<>();
        for (List<EncodingTree> children : childLists) result.add(new StructEncodingTree(",", children));
        return result;
    }
}
