/*
 * Integration tests for a full extraction run, for the retry behaviour of the consumer's writes,
 * and for PersistentPool.flush. The database tests reseed the ai and ai_temp tables through
 * loadStructures first, then read rows back with rows, which maps each row's first column to its
 * second.
 */
package ai.learning.parallel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ai.TestDb;
import ai.dao.IConn;
import ai.dao.PersistentPool;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.joins.FactorsDao;
import ai.index.BaseIndex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import org.junit.Test;

public class StructuredNodesetExtractionTest {

    /**
     * The two encodings the tests seed with freq 0 and clean up again; written as an SQL IN list.
     */
    private static final String ENCODINGS = "('((203)(202))', '((203)(201))')";

    @Test
    public void aRunCountsTheNodeSetsAndTheSpansOfKnownStructures() throws Exception {
        loadStructures();
        Path phrases = Files.createTempFile("phrases", ".txt");
        String tooLong = "a b c d e f g h i j k l m";
        // The empty line and the 13-word line exercise skipping: afterwards only the too-long line
        // is expected to remain in the file, while the handled lines are gone.
        Files.write(phrases, Arrays.asList("deep machine learning", "", tooLong, "deep big data learning"));

        StructuredNodesetExtractionProducer.main(new String[] { phrases.toString() });

        assertEquals(Arrays.asList(tooLong), Files.readAllLines(phrases));
        // Node sets are expected as uids in ascending order: 'deep machine learning' gives 203 and
        // 202, stored as '202 203'.
        assertEquals(Map.of("202 203", 1.0, "201 203", 1.0),
                rows("SELECT nodes, freq FROM ai_temp.struct_node_freq WHERE nodes IN ('202 203', '201 203')"));
        // the span over did 104, which has no node, is kept as dids and left out as uids
        assertEquals(Map.of("103 102", "((203)(202))", "203 202", "((203)(202))", "103 104 101", "((203)(201))"),
                rows("SELECT w.uids, f.encoding FROM ai_temp.struct_word_prob w JOIN ai_temp.struct_freq f ON w.kid = f.kid"
                        + " WHERE f.encoding IN " + ENCODINGS));
    }

    @Test
    public void aFailedWriteIsRetriedWholeOrThrown() throws Exception {
        loadStructures();
        // A record pairs the dids of one phrase with their did-to-uid map, in the form the
        // consumer takes.
        Pair<Collection<Integer>, Map<Integer, Integer>> record = new ImmutablePair<>(Arrays.asList(103, 102), Map.of(103, 203, 102, 202));
        String nodes = "SELECT nodes, freq FROM ai_temp.struct_node_freq WHERE nodes = '202 203'";
        String words = "SELECT uids, freq FROM ai_temp.struct_word_prob WHERE uids IN ('103 102', '203 202')";

        // Although the failing call writes before throwing, the counts end at exactly 1.0, so
        // after a deadlock or a closed connection the first attempt's write is not kept and the
        // whole record is written once.
        failingOnce("Deadlock found when trying to get lock; try restarting transaction").consume(record);
        assertEquals(Map.of("202 203", 1.0), rows(nodes));
        assertEquals(Map.of("103 102", 1.0, "203 202", 1.0), rows(words));
        failingOnce("Connection is closed").consume(record);
        assertEquals(Map.of("202 203", 2.0), rows(nodes));
        assertEquals(Map.of("103 102", 2.0, "203 202", 2.0), rows(words));
        // A read-only table error is not retried: it throws and leaves the node count at 2.0.
        assertThrows(SQLException.class, () -> failingOnce("Table 'struct_node_freq' is read only").consume(record));
        assertEquals(Map.of("202 203", 2.0), rows(nodes));
    }

    @Test
    public void flushKeepsTheUnservedAndTheReturnedItems() throws Exception {
        Path file = Files.createTempFile("pool", ".txt");
        Files.write(file, Arrays.asList("a", "b", "c"));
        // The reader is the identity; 'a' is taken and dropped, 'b' is taken and returned, 'c' is
        // never served, and flush writes unserved items before returned ones, giving c then b.
        PersistentPool<String> pool = new PersistentPool<>(file, s -> s);
        pool.getItem();
        pool.returnItem(pool.getItem());
        pool.flush();
        assertEquals(Arrays.asList("c", "b"), Files.readAllLines(file));
    }

    private static void loadStructures() {
        TestDb.loadDictionary();
        // Seeds dimension 2 with the single factor pattern ((1)(2)) at 1.0.
        TestDb.exec("ai", "DELETE FROM factors WHERE dimension = 2", "INSERT INTO factors VALUES (2, '((1)(2))', 1.0)");
        // struct_word_prob rows go first because they are found through the kids in struct_freq;
        // the encodings are then reinserted with freq 0 so that their kids exist.
        TestDb.exec("ai_temp",
                "DELETE FROM struct_word_prob WHERE kid IN (SELECT kid FROM struct_freq WHERE encoding IN " + ENCODINGS + ")",
                "DELETE FROM struct_freq WHERE encoding IN " + ENCODINGS,
                "DELETE FROM struct_node_freq WHERE nodes IN ('202 203', '201 203')",
                "INSERT INTO struct_freq (encoding, freq) VALUES ('((203)(202))', 0), ('((203)(201))', 0)");
    }

    /** Its node table writes, then fails with the message: as a statement after the first write would. */
    private static StructuredNodesetExtractionConsumer failingOnce(String message) {
        // A one-element array lets the anonymous class flip the flag, since captured locals must
        // be effectively final; only the first call throws.
        boolean[] failed = { false };
        return new StructuredNodesetExtractionConsumer(new IndexedFrequencyTable<Double>(), new StructWordProbTable(), new StructNodeFreqTable() {
            @Override
            public void incrementTable(Map<List<Integer>, Double> buffer, IConn conn) throws SQLException {
                // The super call comes before the throw, so the rows are already written when the
                // failure is raised.
                super.incrementTable(buffer, conn);
                if (!failed[0]) {
                    failed[0] = true;
                    throw new SQLException(message);
                }
            }
        }, new FactorsDao());
    }

    private static Map<String, Object> rows(String sql) {
        Map<String, Object> result = new HashMap<>();
        // Rows are keyed by their first column as a String, so a later row with the same key
        // replaces an earlier one.
        for (Object[] row : BaseIndex.query(sql)) result.put((String) row[0], row[1]);
        return result;
    }
}
