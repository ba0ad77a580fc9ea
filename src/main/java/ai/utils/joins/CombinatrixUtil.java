package ai.utils.joins;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CombinatrixUtil {

    /** @return n sets; set k holds every composition of k (ordered positive parts summing to k), set 0 the empty one. */
    public static List<Set<List<Integer>>> generateFullCombinationList(int n) {
        List<Set<List<Integer>>> result = new ArrayList<>();
        for (int k = 0; k < n; ++k) {
            Set<List<Integer>> compositions = new LinkedHashSet<>();
            if (k == 0) compositions.add(new ArrayList<>());
            for (int first = 1; first <= k; ++first) {
                for (List<Integer> rest : result.get(k - first)) {
                    List<Integer> composition = new ArrayList<>();
                    composition.add(first);
                    composition.addAll(rest);
                    compositions.add(composition);
                }
            }
            result.add(compositions);
        }
        return result;
    }
}
