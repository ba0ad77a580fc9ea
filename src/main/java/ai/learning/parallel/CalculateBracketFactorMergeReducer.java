/*
 * Reducer whose mapper outputs are FactorBeans; it merges them by pattern and keeps the order in
 * which each pattern first appears.
 */
package ai.learning.parallel;

import ai.bean.joins.FactorBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** One factor bean a pattern, with the factors of that pattern summed. */
public class CalculateBracketFactorMergeReducer implements Function<List<Object>, Object> {

    @Override
    public Object apply(List<Object> outputs) {
        Map<String, FactorBean> merged = new LinkedHashMap<>();
        for (Object output : outputs) {
            FactorBean f = (FactorBean) output;
            // For example (p, 1.0), (q, 1.0), (p, 1.0) give (p, 2.0) and (q, 1.0); an output that
            // is not a FactorBean fails the cast.
            merged.merge(f.getPattern(), f, (a, b) -> new FactorBean(a.getPattern(), a.getFactor() + b.getFactor()));
        }
        return new ArrayList<>(merged.values());
    }
}
