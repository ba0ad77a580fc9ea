/*
 * Its running method runs the inherited query work and hands the outputs to one reducer, chosen by
 * class name.
 */
package ai.learning.parallel;

import ai.mr.IRContainer;
import ai.mr.container.QueryContainer;
import lombok.SneakyThrows;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class StructureBracketContainer extends QueryContainer implements IRContainer {

    private Function<List<Object>, Object> reducer;

    @Override
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public void registReducer(String className, int count, Map<String, Object> param) {
        // Instantiates the named class through its no-argument constructor; count and param are
        // not used, and a later call replaces the earlier reducer.
        reducer = (Function<List<Object>, Object>) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    @Override
    public IRContainer Init() {
        // Does no setup; it only returns this container for chaining.
        return this;
    }

    @Override
    public Object running() {
        // registReducer must have been called first, otherwise reducer is null.
        return reducer.apply(run());
    }
}
