/*
 * Tests StructureUtil's bracket shapes, counts and factors, its full-factor and possible-word
 * checks, the compositions from CombinatrixUtil and how EncodingTreeUtil parses encodings. Only
 * generatesFactorsFromTheStoredBrackets uses the database, reseeding the brackets of dimensions 1
 * to 3.
 */
package ai.utils.joins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.TestDb;
import ai.bean.joins.FactorBean;
import ai.dao.joins.BracketDao;
import ai.learn.struct.EncodingTreeUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

public class StructureUtilTest {

    @Test
    public void generatesTheShapesOfEachDimension() {
        // The shapes with 1 to 4 leaves number 1, 1, 2 and 5, matching the estimated counts below.
        Map<Integer, ?> structures = StructureUtil.generateStructures(4);
        assertEquals("[(,)]", structures.get(1).toString());
        assertEquals("[((,))]", structures.get(2).toString());
        assertEquals(new HashSet<>(Arrays.asList("(((,)))", "((,)(,))")), encodings((Collection<?>) structures.get(3)));
        assertEquals(new HashSet<>(Arrays.asList("((((,))))", "(((,)(,)))", "((,)((,)))", "(((,))(,))", "((,)(,)(,))")),
                encodings((Collection<?>) structures.get(4)));
    }

    @Test
    public void estimatesCounts() {
        // Index 0 holds 0, and index n the number of shapes with n leaves.
        assertEquals(Arrays.asList(0L, 1L, 1L, 2L, 5L), StructureUtil.estimateBracketPermutationCounts(4));
        assertEquals(Long.valueOf(1L), StructureUtil.estimateFactorCount(3));
        assertEquals(3L, StructureUtil.getSubstitutedPerm(3));
        assertEquals((long) StructureUtil.estimateFactorCount(10), StructureUtil.getSubstitutedPerm(10));
    }

    @Test
    public void generatesFactorsFromTheStoredBrackets() {
        TestDb.exec("ai", "DELETE FROM brackets WHERE dimension BETWEEN 1 AND 3",
                "INSERT INTO brackets VALUES (1, '(,)'), (2, '((,))'), (3, '(((,)))'), (3, '((,)(,))')");
        Map<String, Double> factors = new HashMap<>();
        for (FactorBean f : StructureUtil.generateFactors(3, new BracketDao())) factors.put(f.getPattern(), f.getFactor());
        // Numbering leaves from the left and collapsing single-child nodes turns (,), ((,)) and
        // (((,))) each into (1), hence 3.0, and ((,)(,)) into ((1)(2)), hence 1.0.
        assertEquals(Map.of("(1)", 3.0, "((1)(2))", 1.0), factors);
        assertEquals(2, StructureUtil.generateFactorsFor(3, new BracketDao()).size());
    }

    @Test
    public void findsFullFactorsAndPossibleWords() {
        // ((1)(3)) skips 2 and is expected not to count as full for 3.
        assertTrue(StructureUtil.isFullFactor("((1)((2)(3)))", 3));
        assertFalse(StructureUtil.isFullFactor("((1)(3))", 3));
        // 999 has no uid and is skipped, and the uids of a span are listed in ascending order: the
        // span (0, 3) over all three ids gives [201, 202], and (0, 1) gives [202], so the pairs
        // are end-exclusive index ranges.
        Map<List<Integer>, Collection<Pair<Integer, Integer>>> words =
                StructureUtil.generatePossibleWords(Arrays.asList(102, 999, 101), Map.of(101, 201, 102, 202));
        assertEquals(Set.of(new ImmutablePair<>(0, 3)), words.get(Arrays.asList(201, 202)));
        assertEquals(Set.of(new ImmutablePair<>(0, 1)), words.get(Arrays.asList(202)));
        assertEquals(3, words.size());
    }

    @Test
    public void listsTheCompositionsOfEachNumber() {
        // Set 0 holds only the empty list, and the 3 in set 3 splits as 3, 1+2, 2+1 and 1+1+1.
        List<Set<List<Integer>>> combinations = CombinatrixUtil.generateFullCombinationList(4);
        assertEquals(Set.of(List.of()), combinations.get(0));
        assertEquals(Set.of(List.of(3), List.of(1, 2), List.of(2, 1), List.of(1, 1, 1)), combinations.get(3));
    }

    @Test
    public void parsingCollapsesSingleChildNodes() {
        // Nodes wrapping a single child are dropped, so (((7))) becomes (7), and (1)((2)) becomes
        // ((1)(2)) with its two top-level parts under one root.
        assertEquals("(7)", EncodingTreeUtil.parseStructTree("(((7)))").getEncoding());
        assertEquals("((1)(2))", EncodingTreeUtil.parseStructTree("(1)((2))").getEncoding());
        // The leaf numbers come back in ascending order, not in the order they appear.
        assertEquals(Arrays.asList(101, 102, 103), EncodingTreeUtil.encoding2NodeList("((103)((101)(102)))"));
    }

    /**
     * Compares trees by their toString forms in a set, so the order of generation does not matter.
     */
    private static Set<String> encodings(Collection<?> trees) {
        Set<String> result = new HashSet<>();
        for (Object t : trees) result.add(t.toString());
        return result;
    }
}
