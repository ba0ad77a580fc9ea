package ai.utils.joins;

import ai.bean.joins.FactorBean;
import ai.dao.joins.BracketDao;
import ai.learn.struct.StructEncodingTree;
import ai.learning.AiGlobalLrn;
import ai.learning.mr.mapper.CalculateBracketFactorCountMapper;
import ai.learning.mr.mapper.StructBracketCalcMapper;
import ai.learning.parallel.CalculateBracketFactorMergeReducer;
import ai.learning.parallel.StructBracketCalcReducer;
import ai.learning.parallel.StructureBracketContainer;
import ai.mr.IMapper;
import ai.mr.IRContainer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class StructureUtil {

  private StructureUtil() {
    // hide constructor for static access class
  }

  private static boolean _DEBUG_1 = false;
  private static boolean _DEBUG_2 = false;
  private static boolean _DEBUG_3 = false;
  private static boolean _DEBUG_4 = false;
  private static boolean _DEBUG_5 = false;

  static {
    // Each level also enables every lower debug flag.
    if (AiGlobalLrn._DEBUG_LEVEL >= 5) {
      _DEBUG_5 = true;
    }
    if (AiGlobalLrn._DEBUG_LEVEL >= 4) {
      _DEBUG_4 = true;
    }
    if (AiGlobalLrn._DEBUG_LEVEL >= 3) {
      _DEBUG_3 = true;
    }
    if (AiGlobalLrn._DEBUG_LEVEL >= 2) {
      _DEBUG_2 = true;
    }
    if (AiGlobalLrn._DEBUG_LEVEL >= 1) {
      _DEBUG_1 = true;
    }
  }

  /**
   * Generates all of the first n factors.
   * 
   * @param maxDimension The max dimension of the factors generates we should
   * generate.
   * @param dao Custom DAO to pull bracket encodings.
   * 
   * @return The factors produced for every dimension up to maxDimension.
   */
  @SneakyThrows
  public static List<FactorBean> generateFactors(final int maxDimension, final BracketDao dao) {
    try (IRContainer container = new StructureBracketContainer()) {
      IMapper calcMapper;
      Map<String, Object> param;

      for (int i = 1; i <= maxDimension; i++) {
        try {
          // A SQLException skips only this dimension. The other dimensions still get mappers.
          List<String> baseBrackets = dao.getBrackets(i);
          for (String encoding : baseBrackets) {
            calcMapper = new CalculateBracketFactorCountMapper();
            param = new HashMap<String, Object>();
            param.put("dimension", i);
            param.put("encoding", encoding);
            calcMapper.setParameters(param);
            container.registerMapper(calcMapper);
          }
        } catch (SQLException sqlError) {
          sqlError.printStackTrace();
        }
      }

      // A single reducer merges the mapper output of every dimension into one list.
      container.registReducer(CalculateBracketFactorMergeReducer.class.getCanonicalName(), 1, new HashMap<String, Object>());
      return (List<FactorBean>) container.Init().running();
    } // end RContainer
  }
  
  /**
   * Generates factors of a specific dimension.
   * 
   * @param dimension Dimension to create factors for.
   * @param dao Custom DAO to pull bracket encodings.
   * 
   * @return The factors produced for the given dimension.
   */
  @SneakyThrows
  public static List<FactorBean> generateFactorsFor(final int dimension, final BracketDao dao) {
    try (IRContainer container = new StructureBracketContainer()) {
      IMapper calcMapper;
      Map<String, Object> param;

      try {
        List<String> baseBrackets = dao.getBrackets(dimension);
        for (String encoding : baseBrackets) {
          calcMapper = new CalculateBracketFactorCountMapper();
          param = new HashMap<String, Object>();
          param.put("dimension", dimension);
          param.put("encoding", encoding);
          calcMapper.setParameters(param);
          container.registerMapper(calcMapper);
        }
      } catch (SQLException sqlError) {
        sqlError.printStackTrace();
      }

      container.registReducer(CalculateBracketFactorMergeReducer.class.getCanonicalName(), 1, new HashMap<String, Object>());
      return (List<FactorBean>) container.Init().running();
    } // end RContainer
  }

  /**
   * Generates all of the structure objects for things that would be in a dimension of a certain size, but also every thing
   * BELOW that size in a single object.
   * 
   * @param dimension The dimension of the structures you intend to generate.
   * 
   * @return The structures you need.
   */
  public static Map<Integer, Collection<StructEncodingTree>> generateStructures(final int dimension) {
    // don't waste time with a 0 dimension
    if (dimension == 0) {
      return new HashMap<>();
    }

    // This is a concurrent map because the same instance is given to every mapper of each later
    // dimension.
    Map<Integer, Collection<StructEncodingTree>> structureTracker = new ConcurrentHashMap<>();
    // Built for dimension + 1 so that combinations.get(childDimension) exists for every dimension
    // in the loop.
    List<Set<List<Integer>>> combinations = CombinatrixUtil.generateFullCombinationList(dimension + 1);
    // Dimensions are built in ascending order because each pass hands the tracker, holding every
    // lower dimension, to its mappers.
    for (int i = 1; i < dimension + 1; i++) {
      generateStructures(i, structureTracker, combinations);
    }
    return structureTracker;
  }

  /**
   * Generate an estimate as to how many permutations of bracket factors may exist for a dimension smaller than or equal to
   * the maximum given dimension.
   * 
   * @param maxDimension The dimension to stop at.
   * 
   * @return A List with the permutation counts for each dimension up to the given one.
   */
  public static List<Long> estimateBracketPermutationCounts(final int maxDimension) {
    if (maxDimension <= 0) {
      return new ArrayList<>();
    }
    List<Set<List<Integer>>> combos = CombinatrixUtil.generateFullCombinationList(maxDimension + 1);
    // The returned list has maxDimension + 1 entries, indexed by dimension from 0.
    return estimateBracketPermutationCount(combos, maxDimension);
  }

  /**
   * Estimate the amount of possible factors for a dimension.
   *
   * @param dimension The dimension to check for.
   * @return The estimated number of factors.
   */
  public static Long estimateFactorCount(final int dimension) {
    if (dimension < 1) {
      return 0L;
    }

    // Nodes is dimension minus two, so dimensions 1 and 2 give 0 and dimension 3 gives 1. For
    // dimension 4, nodes is 2, exp(-0.894488 + 3.18682) ≈ 9.9, which rounds up to 10.
    int nodes = dimension - 1 - 1;

    if (nodes <= 0) {
      return 0L;
    }

    if (nodes == 1) {
      return 1L;
    }

    double logCount = -0.894488 + 1.59341 * nodes;
    double actualCount = Math.exp(logCount);

    // round up so the estimate never runs short
    return (long) Math.ceil(actualCount);
  }

  private static List<Long> estimateBracketPermutationCount(final List<Set<List<Integer>>> combinations, final int maxDimension) {
    List<Long> result = new ArrayList<>();
    // no bracketing has no permutations
    result.add(0L);
    // one bracket is always one dimension
    result.add(1L);

    // work up from bottom like a solid programmer
    for (int i = 2; i < maxDimension + 1; i++) {
      long sum = 0;

      // Each part c of a combination must be below i so that result.get(c) is already filled. The
      // value for i is the sum, over the combinations of i - 1, of the product of the counts of
      // its parts.
      for (List<Integer> combo : combinations.get(i - 1)) {
        long comboCount = 1;

        for (Integer c : combo) {
          comboCount *= result.get(c);
        }

        sum += comboCount;
      }
      result.add(sum);
    }

    return result;
  }

  private static void generateFirstStructure(Map<Integer, Collection<StructEncodingTree>> encodingTreeTracker) {
    StructEncodingTree tree = new StructEncodingTree(",", new ArrayList<>());
    encodingTreeTracker.put(1, Arrays.asList(tree));
  }

  @SneakyThrows
  private static void generateStructures(
          final int dimension,
          final Map<Integer, Collection<StructEncodingTree>> structureTracker, final List<Set<List<Integer>>> combinations) {
    if (dimension == 1) {
      generateFirstStructure(structureTracker);
      return;
    }

    int childDimension = dimension - 1;

    try (IRContainer container = new StructureBracketContainer()) {
      IMapper mapper;
      Map<String, Object> param;

      // Registers one mapper per division of the child dimension, and a single reducer merges all
      // their outputs.
      for (List<Integer> divisions : combinations.get(childDimension)) {
        if (_DEBUG_1) {
          System.out.println(String.format("[DEBUG-1] Working on child combo: %s with dimension: %s", divisions, dimension));
        }

        mapper = new StructBracketCalcMapper();
        param = new HashMap<>();
        param.put("bracketDiv", divisions);
        param.put("structTracker", structureTracker);
        mapper.setParameters(param);
        container.registerMapper(mapper);
      }

      container.registReducer(StructBracketCalcReducer.class.getCanonicalName(), 1, new HashMap<String, Object>());
      // Copying into a HashSet drops trees that are equal under StructEncodingTree's equals.
      Set<StructEncodingTree> result = new HashSet<>((Collection<? extends StructEncodingTree>) container.Init().running());
      structureTracker.put(dimension, result);
    } // end RContainer
  }

  /**
   * Checks to see if the factor given is "a full factor". A full factor is defined as:
   *
   * A factor whose bracket encoding contains "(i)" for every i between 1 and
   * dimension.
   *
   * @param factorPattern The factor encoding to check
   * @param dimension The max dimension of the factor to check.
   *
   * @return If it is a full factor or not.
   */
  public static boolean isFullFactor(final String factorPattern, final int dimension) {
    String curr = null;
    boolean result = true;
    // A dimension of 0 or less returns true. The parentheses keep "(1)" from matching inside
    // "(10)".
    for (int i = 1; i <= dimension; i++) {
      curr = String.format("(%d)", i);
      if (!factorPattern.contains(curr)) {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * DONT USE THIS IF YOUR NUMBER IS NOT LESS THAN THE MAX!
   *
   */
  private final static long[] FACTOR_COEFFICIENTS;

  static {
    // This table gives index 2 the value 1 and index 3 the value 3, while estimateFactorCount
    // returns 0 and 1 for those dimensions. From index 4 on, the two agree.
    FACTOR_COEFFICIENTS = new long[10001];
    FACTOR_COEFFICIENTS[0] = 0;
    FACTOR_COEFFICIENTS[1] = 1;
    FACTOR_COEFFICIENTS[2] = 1;
    FACTOR_COEFFICIENTS[3] = 3;

    for (int i = 4; i < FACTOR_COEFFICIENTS.length; i++) {
      FACTOR_COEFFICIENTS[i] = estimateFactorCount(i);
    }
  }

  /**
   * Looks up the precomputed factor count, falling back to the estimate for
   * dimensions beyond the table.
   *
   * @param dimension The dimension to get sub perms for.
   *
   * @return The factor count for the dimension.
   */
  public static long getSubstitutedPerm(int dimension) {
    // Dimensions past index 10000 are computed on each call instead of read from the table.
    if (dimension >= FACTOR_COEFFICIENTS.length) {
      return estimateFactorCount(dimension);
    } else {
      return FACTOR_COEFFICIENTS[dimension];
    }
  }

  /**
   * For each start index with a translatable uid, this grows the span to the right. Untranslatable
   * uids inside the span are skipped but still counted in its bounds. Keys are the sorted
   * translated values, and the values are half-open index ranges. With uids [5,7,5] and translate
   * {5→2, 7→1}, the result is [2] → {(0,1),(2,3)} and [1,2] → {(0,2),(1,3)}, plus [1] and [1,2,2].
   */
  public static Map<List<Integer>, Collection<Pair<Integer, Integer>>> generatePossibleWords(final List<Integer> uids, final Map<Integer, Integer> translate) {
    Map<List<Integer>, Collection<Pair<Integer, Integer>>> result = new HashMap<>();

    for (int i = 0; i < uids.size(); i++) {
      List<Integer> tracker = new ArrayList<>();

      if (translate.containsKey(uids.get(i))) {

        for (int j = i; j < uids.size(); j++) {
          if (translate.containsKey(uids.get(j))) {
            tracker.add(translate.get(uids.get(j)));
            Collections.sort(tracker);

            if (!result.containsKey(tracker)) {
              // The key is a copy because tracker keeps changing, and mutating a stored key would
              // break the map.
              result.put(new ArrayList<>(tracker), new HashSet<>());
            }

            result.get(tracker).add(new ImmutablePair<>(i, j + 1));
          }
        }
      }
    }

    return result;
  }

  public static void main(String[] argv) {
    System.out.println(generateStructures(4));
  }

}
