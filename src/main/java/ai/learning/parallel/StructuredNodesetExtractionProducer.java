/*
 * Feeds pooled phrases to StructuredNodesetExtractionConsumer. Each phrase is reduced to plain
 * text, split by language and fuzzily substituted. If the substitution's length is between 2 and
 * 12, the phrase is substituted against the dictionary and emitted as one pair of dictionary ids
 * and their node-id table. Longer phrases go back to the pool and shorter ones are dropped.
 * cleanup flushes a persistent pool so that returned phrases are kept.
 */
package ai.learning.parallel;

import ai.dao.PersistentPool;
import ai.dao.Pool;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.PooledPhrase;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.joins.FactorsDao;
import ai.index.DictZindex;
import ai.keywords.SubstitutionUtil;
import ai.learning.AiGlobalLrn;
import ai.learning.text.SubstitutionString;
import ai.utils.StringUtils;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class StructuredNodesetExtractionProducer extends DelayedPoolProducer<Pair<Collection<Integer>, Map<Integer,Integer>>, PooledPhrase> {

    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;
    private static int _DEBUG_COUNT = 0;
    private static int _DEBUG_SAMPLE = 1024;
    
    static {
		// A debug level of n turns on flags 1 through n.
		if (AiGlobalLrn._DEBUG_LEVEL >= 5) {
			_DEBUG_5 = true;
		} if (AiGlobalLrn._DEBUG_LEVEL >= 4) {
			_DEBUG_4 = true;
		} if (AiGlobalLrn._DEBUG_LEVEL >= 3) {
			_DEBUG_3 = true;
		} if (AiGlobalLrn._DEBUG_LEVEL >= 2) {
			_DEBUG_2 = true;
		} if (AiGlobalLrn._DEBUG_LEVEL >= 1) {
			_DEBUG_1 = true;
		}
	}
    
    public StructuredNodesetExtractionProducer(Pool<PooledPhrase> pool) {
        super(8, 
                AiGlobalLrn.POOL_WAIT_UNIT, 
                64,
                pool);
    }

    /** Runs the phrases of the file given as the argument into the structure tables. */
    public static void main(String[] args) throws Exception {
        // args[0] is the path of the persistent phrase pool; all phrases go to one consumer built
        // with fresh tables.
        new StructuredNodesetExtractionProducer(new PersistentPool<PooledPhrase>(Paths.get(args[0]), PooledPhrase::new))
                .produce(new StructuredNodesetExtractionConsumer(new IndexedFrequencyTable<Double>(), new StructWordProbTable(),
                        new StructNodeFreqTable(), new FactorsDao()));
    }

    public void init() {
        
    }

    public void cleanup() {
    	// Only a PersistentPool is flushed; an IOException from the flush is printed, not thrown.
    	if (this.getPool() instanceof PersistentPool) {
    	    try {
                PersistentPool<PooledPhrase> pPool = (PersistentPool<PooledPhrase>)this.getPool();
                if (_DEBUG_1) {
                    System.out.println("[DEBUG-1] Returning items to Sentence Pool...");
                }
                pPool.flush();
                if (_DEBUG_1) {
                    System.out.println("[DEBUG-1] Returning items to Sentence Pool...Completed");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
    	}
    }

	@Override
	protected Collection<Pair<Collection<Integer>, Map<Integer, Integer>>> 
	    delayedProduce(PooledPhrase phrase) throws Exception {
        if (_DEBUG_3) {
            System.out.println("[DEBUG-3] Phrase@delayedProduce() : " + phrase);
        }
		    
	    String text = StringUtils.toPureText(phrase.getText(),3);
        List<String> parts = StringUtils.splitByLang(text);
        // Only the first substitution result is used, and its length decides which of the three
        // paths a phrase takes.
        SubstitutionString subbedNodes = SubstitutionUtil.parallelFuzzySubstitution(parts).get(0);
        if (subbedNodes.length() < 13 && subbedNodes.length() > 1) {
            SubstitutionString substituted = SubstitutionUtil.parallelFuzzySubstituteDict(parts).get(0);
            Collection<Integer> dids = SubstitutionUtil.substitutedStringtoUidList(substituted);
            if (_DEBUG_1) {
                if (_DEBUG_2) {
                    System.out.println(String.format("[DEBUG-2] Substituted %s with %s known nodes", substituted.toFullString(), substituted.getSubstitutionWords().size()));
                } else {
                    // At level 1 without level 2, only every 1024th phrase is printed. The counter
                    // is static, so it counts across all instances.
                    if (++_DEBUG_COUNT == _DEBUG_SAMPLE) {
                        _DEBUG_COUNT = 0;
                        System.out.println(String.format("[SAMPLING] Substituted %s with %s known nodes", substituted.toFullString(), substituted.getSubstitutionWords().size()));
                    }
                }
            }
            // Dictionary ids missing from this table later become -1 in the consumer's node-id
            // list.
            Map<Integer,Integer> uidsTable = new DictZindex().getNidByDid(dids);
            return new ArrayList<Pair<Collection<Integer>, Map<Integer, Integer>>>(
                    Arrays.asList(new ImmutablePair<Collection<Integer>,Map<Integer,Integer>>(dids, uidsTable)));
        } else if (subbedNodes.length() > 1) {
            // Phrases of length 13 or more return to the pool; those of length 1 or less are
            // dropped. Both paths produce null.
            this.getPool().returnItem(phrase);
        }
        return null;
	}
    
	
	
}
