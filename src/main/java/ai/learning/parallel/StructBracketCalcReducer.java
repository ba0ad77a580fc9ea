/*
 * Reducer that concatenates the tree collections returned by the mappers into one list, keeping
 * their order and any duplicates.
 */
package ai.learning.parallel;

import ai.learn.struct.StructEncodingTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class StructBracketCalcReducer implements Function<List<Object>, Object> {

    @Override
    @SuppressWarnings("unchecked")
    public Object apply(List<Object> outputs) {
        List<StructEncodingTree> trees = new ArrayList<>();
        // Each output must be a collection of trees, as StructBracketCalcMapper returns.
        for (Object output : outputs) trees.addAll((Collection<StructEncodingTree>) output);
        return trees;
    }
}
