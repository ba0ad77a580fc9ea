/*
 * Tests SubstitutionUtil against the dictionary that TestDb.loadDictionary seeds once for the
 * class: text lookups, did-to-uid translation, longest-phrase substitution in serial, parallel and
 * fuzzy forms, splitting, reading substituted strings back, shingle overlap, translators and
 * pattern filling.
 */
package ai.keywords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.TestDb;
import ai.index.unindex.impl.UniHash;
import ai.learn.struct.EncodingTree;
import ai.learn.struct.EncodingTreeUtil;
import ai.learning.text.SubstitutionString;
import ai.learning.text.SubstutionStrings;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class SubstitutionUtilTest {

    /**
     * Runs once before all tests; every expected id below comes from these seeded rows.
     */
    @BeforeClass
    public static void load() {
        TestDb.loadDictionary();
    }

    @Test
    public void looksUpTheDictionary() {
        // Every entry whose text occurs in the phrase is expected, including 'machine' and
        // 'learning' inside 'machine learning'; the values are node uids 200 to 203 rather than
        // the dids 100 to 103, so the lookup goes through dict_zindex.
        Map<String, Integer> all = Map.of("machine", 200, "learning", 201, "machine learning", 202, "deep", 203);
        assertEquals(all, SubstitutionUtil.lookupByPlainText("deep machine learning"));
        assertEquals(all, SubstitutionUtil.constructUIDDict(SubstutionStrings.parseTextRaw("deep machine learning")));
        // The overloads taking a list keep only the entries whose uid is in it: 203 is dropped
        // here, and 201 is not listed.
        assertEquals(Map.of("machine", 200, "machine learning", 202),
                SubstitutionUtil.lookupByPlainText(Arrays.asList(200, 202), "deep machine learning"));
        assertEquals(Map.of("machine", 200),
                SubstitutionUtil.constructUIDDict(Arrays.asList(200, 203), SubstutionStrings.parseTextRaw("machine learning")));
        assertEquals("deep", SubstitutionUtil.getPlainText(203));
        // Fuzzy scores are shorter length over longer length: 'machine' against itself is 7/7 =
        // 1.0, against 'machine learning' 7/16.
        assertEquals(Map.of(200, 1.0, 202, 7 / 16.0), SubstitutionUtil.matchHitByPlainTextFuzzy("machine"));
        assertEquals(Map.of(202, 7 / 16.0), SubstitutionUtil.matchHitByPlainTextFuzzy(Arrays.asList(202, 203), "machine"));
    }

    @Test
    public void aDidWithoutANodeFallsBackToItsStructureEntry() {
        // Did 104 has no dict_zindex row, so its uids are expected to come from its two
        // structure_dict rows, one per word.
        assertEquals(Map.of("big", 210, "data", 211), SubstitutionUtil.translateDid2Uid(Map.of("big data", 104)));
    }

    @Test
    public void theHintChoosesAmongTheTextsOfANode() {
        // Node 205 has two texts; with no hint 'neural net' is expected, the hint 'neurons' picks
        // 'networks of neurons', and 'neural nets' keeps 'neural net'.
        assertEquals("neural net", SubstitutionUtil.getPlainText(205));
        assertEquals("networks of neurons", SubstitutionUtil.getPlainText(205, "neurons"));
        assertEquals("neural net", SubstitutionUtil.getPlainText(205, "neural nets"));
    }

    @Test
    public void substitutesTheLongestPhrases() {
        // The longest entry wins, so 'machine learning' becomes the single node (202) rather than
        // (200) (201); toFullString gives back the original words.
        SubstitutionString s = SubstitutionUtil.substituteNodeUID("deep machine learning");
        assertEquals("(203) (202)", s.toString());
        assertEquals("deep machine learning", s.toFullString());
        List<String> texts = Arrays.asList("deep", "deep machine learning");
        assertEquals(Set.of("(203)", "(203) (202)"), strings(SubstitutionUtil.substituteUID(texts)));
        assertEquals(Set.of("(203)", "(203) (202)"), strings(SubstitutionUtil.parallelSubstituteUID(texts)));
        // The fuzzy form keeps one result per input, in input order.
        assertEquals("[(203) (202), (200)]", SubstitutionUtil.parallelFuzzySubstitution(Arrays.asList("deep machine learning", "machine")).toString());
        // The dict variant writes dids instead of uids: 103 and 102 for the same phrase.
        assertEquals("[(103) (102)]", SubstitutionUtil.parallelFuzzySubstituteDict(Arrays.asList("deep machine learning")).toString());
        // 'ML' is did 108, which maps to node 202, so the full-text encoding through UniHash
        // replaces it with the text of node 202.
        SubstitutionString full = SubstitutionUtil.substituteNodeFullTextEncoding(SubstitutionUtil.substituteNodeUID("deep ML"), new UniHash());
        assertEquals("deep machine learning", full.toFullString());
    }

    @Test
    public void splitsPhrasesWithTooManyNodes() {
        // Under a limit of 3 the line is expected to be cut at the comma into two phrases, while
        // under 4 it stays whole.
        List<String> text = Arrays.asList("deep machine learning, big data");
        assertEquals(Arrays.asList("deep machine learning", "big data"), SubstitutionUtil.splitByNodeCounts(text, 3));
        assertEquals(text, SubstitutionUtil.splitByNodeCounts(text, 4));
    }

    @Test
    public void readsSubstitutedStrings() {
        // 'the' has no dictionary entry, so it appears in neither the node list nor the uid list.
        SubstitutionString s = SubstitutionUtil.substituteNodeUID("the deep machine learning");
        assertEquals(Arrays.asList("deep", "machine learning"), SubstitutionUtil.substitutedStringtoNodeList(s));
        assertEquals(Arrays.asList(203, 202), SubstitutionUtil.substitutedStringtoUidList(s));
        // The -1 entry is expected to be dropped from the output.
        assertEquals(Arrays.asList("203", "202"), SubstitutionUtil.uidToString(Arrays.asList(203, -1, 202)));
        // An empty input gives a zero-length string, which filter removes while keeping the
        // non-empty one.
        SubstitutionString empty = SubstitutionUtil.substituteNodeUID("");
        assertEquals(0, empty.length());
        assertEquals(Arrays.asList(s), SubstitutionUtil.filter(Arrays.asList(empty, s)));
    }

    @Test
    public void shinglesOverlapWhereTheirRangesDo() {
        // The 2-shingles of 'a b c d' are its three adjacent pairs; 'a b' and 'b c' share a word
        // and overlap, 'a b' and 'c d' do not.
        List<SubstitutionString> k = SubstutionStrings.parseTextRaw("a b c d").kshingles(2);
        assertEquals("[a b, b c, c d]", k.toString());
        Map<SubstitutionString, List<SubstitutionString>> shingles = Map.of(k.get(0), List.of(k.get(0)), k.get(1), List.of(k.get(1)), k.get(2), List.of(k.get(2)));
        assertTrue(SubstitutionUtil.isShingleOverlap(k.get(0), k.get(1), shingles));
        assertFalse(SubstitutionUtil.isShingleOverlap(k.get(0), k.get(2), shingles));
    }

    @Test
    public void translatesByEachApproach() {
        // Id 999 has no dict_zindex row: approach 1 maps dids to uids and leaves it out, approach
        // 2 maps every id to itself, and approaches 3 and 4 also keep only ids whose result is in
        // the given list.
        List<Integer> ids = Arrays.asList(100, 101, 999);
        assertEquals(Map.of(100, 200, 101, 201), SubstitutionUtil.generateTranslator(ids, 1));
        assertEquals(Map.of(100, 200), SubstitutionUtil.generateTranslator(ids, Arrays.asList(200), 3));
        assertEquals(Map.of(100, 100, 101, 101, 999, 999), SubstitutionUtil.generateTranslator(ids, 2));
        assertEquals(Map.of(999, 999), SubstitutionUtil.generateTranslator(ids, Arrays.asList(999), 4));
    }

    @Test
    public void substitutesPatterns() {
        // Pattern numbers are 1-based positions in the list, so in ((1)(2)) (1) takes 203 and (2)
        // takes 202.
        assertEquals("((203)(202))", SubstitutionUtil.substituteNode(Arrays.asList("203", "202"), "((1)(2))"));
        assertEquals("(((200)(201))(203))", SubstitutionUtil.substituteStruct(Arrays.asList("200", "201", "203"), "(((1)(2))(3))"));
    }

    @Test
    public void traversesTreesAndFindsThemInTheDictionary() {
        // The traversal lists children before their parent; a tree of known words is expected to
        // pass isHashDictable and one of unknown words not to.
        EncodingTree tree = EncodingTreeUtil.parseStructTree("((machine)(learning))");
        assertEquals("[(machine), (learning), ((machine)(learning))]", tree.dfsTraverse().toString());
        assertTrue(tree.isHashDictable());
        assertFalse(EncodingTreeUtil.parseStructTree("((qqq)(zzz))").isHashDictable());
    }

    /**
     * Compares results by their toString forms in a set, so order and duplicates are ignored.
     */
    private static Set<String> strings(Collection<SubstitutionString> subbed) {
        Set<String> result = new HashSet<>();
        for (SubstitutionString s : subbed) result.add(s.toString());
        return result;
    }
}
