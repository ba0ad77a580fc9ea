package ai.learning.parallel;

import static org.junit.Assert.assertEquals;

import ai.TestDb;
import ai.dao.PersistentPool;
import ai.index.BaseIndex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StructuredNodesetExtractionTest {

    private static final String ENCODINGS = "('((203)(202))', '((203)(201))')";

    @Test
    public void aRunCountsTheNodeSetsAndTheSpansOfKnownStructures() throws Exception {
        TestDb.loadDictionary();
        TestDb.exec("ai", "DELETE FROM factors WHERE dimension = 2", "INSERT INTO factors VALUES (2, '((1)(2))', 1.0)");
        TestDb.exec("ai_temp",
                "DELETE FROM struct_word_prob WHERE kid IN (SELECT kid FROM struct_freq WHERE encoding IN " + ENCODINGS + ")",
                "DELETE FROM struct_freq WHERE encoding IN " + ENCODINGS,
                "DELETE FROM struct_node_freq WHERE nodes IN ('202 203', '201 203')",
                "INSERT INTO struct_freq (encoding, freq) VALUES ('((203)(202))', 0), ('((203)(201))', 0)");
        Path phrases = Files.createTempFile("phrases", ".txt");
        String tooLong = "a b c d e f g h i j k l m";
        Files.write(phrases, Arrays.asList("deep machine learning", "", tooLong, "deep big data learning"));

        StructuredNodesetExtractionProducer.main(new String[] { phrases.toString() });

        assertEquals(Arrays.asList(tooLong), Files.readAllLines(phrases));
        assertEquals(Map.of("202 203", 1.0, "201 203", 1.0),
                rows("SELECT nodes, freq FROM ai_temp.struct_node_freq WHERE nodes IN ('202 203', '201 203')"));
        // the span over did 104, which has no node, is kept as dids and left out as uids
        assertEquals(Map.of("103 102", "((203)(202))", "203 202", "((203)(202))", "103 104 101", "((203)(201))"),
                rows("SELECT w.uids, f.encoding FROM ai_temp.struct_word_prob w JOIN ai_temp.struct_freq f ON w.kid = f.kid"
                        + " WHERE f.encoding IN " + ENCODINGS));
    }

    @Test
    public void flushKeepsTheUnservedAndTheReturnedItems() throws Exception {
        Path file = Files.createTempFile("pool", ".txt");
        Files.write(file, Arrays.asList("a", "b", "c"));
        PersistentPool<String> pool = new PersistentPool<>(file, s -> s);
        pool.getItem();
        pool.returnItem(pool.getItem());
        pool.flush();
        assertEquals(Arrays.asList("c", "b"), Files.readAllLines(file));
    }

    private static Map<String, Object> rows(String sql) {
        Map<String, Object> result = new HashMap<>();
        for (Object[] row : BaseIndex.query(sql)) result.put((String) row[0], row[1]);
        return result;
    }
}
