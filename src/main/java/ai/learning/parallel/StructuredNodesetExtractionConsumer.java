/*
 * Turns one substituted phrase into rows of the structure tables. The phrase arrives as its
 * dictionary ids plus a map from dictionary id to node id. consume maps the ids to node ids,
 * fetches the factor patterns for that phrase length, fills each pattern with the node strings,
 * and sums factor weights per encoding and per node list in two local buffers. The buffers are
 * resolved against the frequency table's known ids. Node counts and word-span counts are then
 * written and committed on a non-autocommit connection to dbFreq, while factors are read over a
 * second connection to dbData. SQL failures are retried after a sleep, and a closed connection
 * makes consume reset and run again.
 */
package ai.learning.parallel;

import ai.bean.joins.FactorBean;
import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.joins.FactorsDao;
import ai.index.BaseIndex;
import ai.keywords.SubstitutionUtil;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;
import ai.learning.AiGlobalLrn;
import ai.mr.pipeline.Consumer;
import ai.utils.joins.StructureUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class StructuredNodesetExtractionConsumer implements Consumer<Pair<Collection<Integer>,Map<Integer, Integer>>> {

	/**
	 * consume uses this table only to look up the ids of buffered encodings. syncNode2DB is the
	 * only place that increments it.
	 */
	private IndexedFrequencyTable<Double> freqTable;
	private StructWordProbTable wordTable;
	private StructNodeFreqTable nodeTable;
	private FactorsDao dao;
	
	/**
	 * The static block sets these flags cumulatively: a debug level of n turns on flags 1 through
	 * n, so level 3 sets _DEBUG_1, _DEBUG_2 and _DEBUG_3.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	/**
	 * All table lookups, writes and commits go through a connection to dbFreq; dbData is opened
	 * only to read factor patterns.
	 */
	protected String dbFreq = AiGlobalDB.temporaryDB;
	protected String dbData = AiGlobalDB.defaultDB;
	
	static {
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

	public StructuredNodesetExtractionConsumer(IndexedFrequencyTable<Double> freqTable, StructWordProbTable wordTable,
            StructNodeFreqTable nodeTable, FactorsDao dao) {
	    this.freqTable = freqTable;
	    this.wordTable = wordTable;
	    this.dao = dao;
	    this.nodeTable = nodeTable;
    }

	public void init() {
	}

    @Override
	public void consume(Pair<Collection<Integer>, Map<Integer, Integer>> p) throws Exception {
		
	    // freqBuffer sums factors per filled-in encoding and nodeBuffer per node list of that
	    // encoding. registeredWords collects (node list, id) pairs across every flush, and the set
	    // merges duplicates.
	    Map<String, Double> freqBuffer = new HashMap<String, Double>();
	    Map<List<Integer>, Double> nodeBuffer = new HashMap<List<Integer>, Double>();
	    Collection<Pair<List<Integer>, Long>> registeredWords = new HashSet<Pair<List<Integer>, Long>>();
		
		IConn conn = null;
		IConn aiConn = null;
		// Positions in this list, and in the matching uids list, are the span bounds that
		// syncWords slices.
		List<Integer>dids = new ArrayList<Integer>(p.getKey());
		    
		try {
            conn = new Conn(dbFreq);
            aiConn = new Conn(dbData); 
            
            // With autocommit off, each flush and the final write commit or roll back as a unit.
            conn.setAutoCommit(false);
            
    		List<Integer> uids = convert2Uids(dids, p.getValue());
    		List<String> uidString = SubstitutionUtil.uidToString(uids);
    		// Phrases with more than 13 node strings are skipped; this return still closes both
    		// connections in the finally block.
    		if (uidString.size() > 13) {
    		    return;
    		}
    		// The pairs stored here are later used as start-inclusive, end-exclusive bounds into
    		// dids and uids.
    		Map<List<Integer>, Collection<Pair<Integer,Integer>>> possibleWords = StructureUtil.generatePossibleWords(dids, p.getValue());
    
    		List<FactorBean> factors = dao.getFactorBeans(uidString.size(), aiConn);
    		for (FactorBean f : factors) {
    		    String result = f.getPattern();
    		    if (_DEBUG_5) {
    		        System.out.println("[DEBUG-5] 1@consume()--resultPattern from DB : " + result);
    		    }
    		    // The pattern from the database becomes a concrete encoding string for this
    		    // phrase.
    		    result = SubstitutionUtil.substituteStruct(uidString, result);
    		    if (_DEBUG_5) {
    		        System.out.println("[DEBUG-5] 2@consume()--result after Substitute : " + result);
    		        StructEncodingTree encodingTree = EncodingTreeUtil.parseStructTree(result);
    		        System.out.println("[DEBUG-5] 3@consume()--encodingTree as parseStructTree : " + encodingTree);
    		    }
    		        // Flush the buffers once they grow too large
    		        if (freqBuffer.size() > 10240) {
    		            // A flush looks up ids for the buffered encodings, registers matching node
    		            // lists and writes node counts. Both buffers are cleared only after all of
    		            // that succeeds. On SQLException the batch is rolled back and the buffers
    		            // are kept, so the flush is tried again before the next factor is added.
    		            try {
    		                Map<String, Long> idx = syncFreqTable(freqBuffer, conn);
                            registeredWords.addAll(transform(idx, possibleWords));
                            nodeTable.incrementTable(nodeBuffer, conn);
                            nodeBuffer.clear();
                            freqBuffer.clear();
                            conn.commit();
    		            } catch (SQLException e) {
    		                conn.rollback();
    		                e.printStackTrace();
    		            }
    		        }
    		        // Adding happens after the size check, so a buffer can hold 10241 entries
    		        // before a flush starts.
    		        List<Integer> nodes = EncodingTreeUtil.encoding2NodeList(result);
    		        increment(freqBuffer, result, f.getFactor());
    		        incrementNodes(nodeBuffer, nodes, f.getFactor());
    		}
    		// The final write repeats the flush for what is left and adds the word-span counts,
    		// all committed together.
    		try {
    		    Map<String, Long> idx = syncFreqTable(freqBuffer, conn);
                registeredWords.addAll(transform(idx, possibleWords));
                
                // Each registered node list is counted twice: once as spans of dictionary ids and
                // once as spans of node ids, both keyed by the same id.
                Map<Pair<String, Long>, Double> wordFreqs = syncWords(dids, possibleWords, registeredWords);
                Map<Pair<String, Long>, Double> nodeFreqs = syncWords(uids, possibleWords, registeredWords);
                nodeTable.incrementTable(nodeBuffer, conn);
                wordTable.update(wordFreqs, conn);
                wordTable.update(nodeFreqs, conn);
                conn.commit();
                return;
    		} catch (SQLException e) {
                // Only errors whose message contains "try restarting transaction" are retried.
                // Each retry rolls back and redoes the whole final write, lookups included. Any
                // other message skips the loop and ends in a new SQLException, which the outer
                // catch below handles.
                int retry = 0;
                String error = e.getMessage();
                while (error.contains("try restarting transaction")) {
                    if (retry++ < AiGlobalDB.POOL_RETRY_TIME) {
                        try {
                            TimeUnit.SECONDS.sleep(AiGlobalDB.POOL_RETRY_INTERVAL);
                            System.out.println(String.format("SQL Failure: %s, retrying in %d seconds", e.getMessage(), AiGlobalDB.POOL_RETRY_INTERVAL));
                            conn.rollback();
                            registeredWords.addAll(transform(syncFreqTable(freqBuffer, conn), possibleWords));
                            nodeTable.incrementTable(nodeBuffer, conn);
                            wordTable.update(syncWords(dids, possibleWords, registeredWords), conn);
                            wordTable.update(syncWords(uids, possibleWords, registeredWords), conn);
                            conn.commit();
                            error = "successful";
                            break;
                        } catch (InterruptedException e1) {
                            error = "interrupted";
                            break;
                        } catch (SQLException e1) {
                            // A retry that fails with a different message stops the loop, because
                            // the while condition no longer holds.
                            error = e1.getMessage();
                            continue;
                        }
                    } else {
                        error = "failure";
                        break;
                    }
                }
                if (!error.equals("successful")) {
                    throw new SQLException(error);
                } else {
                    return;
                }
    		}
    		
    	} catch (SQLException e) {
            // A "Connection is closed" error resets conn and reruns consume from scratch, with
            // fresh buffers and connections. An SQLException from that rerun is not caught here.
            // For other messages, one rollback is attempted: if it succeeds the loop stops and the
            // original exception is rethrown. A failing rollback replaces the message and counts
            // as a retry, up to POOL_RETRY_TIME times.
            int retry = 0;
            String error = e.getMessage();
            while (true) {
                if (retry++ < AiGlobalDB.POOL_RETRY_TIME) {
                    if (error.contains("Connection is closed")) {
                        try {
                            TimeUnit.SECONDS.sleep(AiGlobalDB.POOL_RETRY_INTERVAL);
                            System.out.println(String.format("SQL Failure: %s, retrying in %d seconds", e.getMessage(), AiGlobalDB.POOL_RETRY_INTERVAL));
                            conn.reset();
                            consume(p);
                            error = "successful";
                            break;
                        } catch (InterruptedException e1) {
                            error = "interrupted";
                            break;
                        }
                    }
                    try {
                        conn.rollback();
                        break;
                    } catch (SQLException e1) {
                        error = e1.getMessage();
                        continue;
                    }
                } else {
                    error = "failure";
                    break;
                }
            }
            // Every outcome except a successful rerun rolls back once more and rethrows the
            // original exception.
            if (!error.equals("successful")) {
                try {
                    e.printStackTrace();
                    conn.rollback();
                } catch (SQLException ee) {
                    ee.printStackTrace();
                }
                throw e;
            }
            return;
    	} finally {
            // Both connections are closed on every path, including the early return and any
            // rethrow.
            BaseIndex.closeConnection(conn);
            BaseIndex.closeConnection(aiConn);
    	}
    }

	public void cleanup() {}
	
	@Deprecated
	private Map<String,Long> syncNode2DB(IConn conn, Map<List<Integer>, Double> nodesBuffer, Map<String, Double> freqBuffer) {
	    int retry = 0;

	    while (true) {
	        try {
	            conn.setAutoCommit(false);
	            Map<String, Long> kids = freqTable.incrementTableWithIdx(freqBuffer, conn);
	            nodeTable.incrementTable(nodesBuffer, conn);
	            conn.commit();
	            return kids;
	        } catch (SQLException e) {
	            if (retry++ < AiGlobalDB.POOL_RETRY_TIME) {
	                try {
	                    TimeUnit.SECONDS.sleep(AiGlobalDB.POOL_RETRY_INTERVAL);
	                    System.out.println(String.format("SQL Failure: %s, retrying in %d seconds", e.getMessage(), AiGlobalDB.POOL_RETRY_INTERVAL));
	                } catch (InterruptedException e1) {
	                    return new HashMap<String, Long>();
	                }
	            } else {
	                e.printStackTrace();
	                return new HashMap<String, Long>();
	            }
	        }
	    }
	}

	@Deprecated
	private void syncWord2DB(IConn conn, Map<Pair<String, Long>, Double> wordsBuffer) {
	    int retry = 0;

	    while (true) {
	        try {
	            conn.setAutoCommit(false);
	            wordTable.update(wordsBuffer, conn);
	            conn.commit();
	            return;
	        } catch (SQLException e) {
	            if (retry++ < AiGlobalDB.POOL_RETRY_TIME) {
	                try {
	                    TimeUnit.SECONDS.sleep(AiGlobalDB.POOL_RETRY_INTERVAL);
	                    System.out.println(String.format("SQL Failure: %s, retrying in %d seconds", e.getMessage(), AiGlobalDB.POOL_RETRY_INTERVAL));
	                } catch (InterruptedException e1) {
	                    return;
	                }
	            } else {
	                e.printStackTrace();
	                return;
	            }
	        }
	    }
	}
	
	/**
	 * Keeps positions aligned with dids by putting -1 for ids with no node id: dids [3, 7] with
	 * translate {3=12} give [12, -1].
	 */
	private List<Integer> convert2Uids(List<Integer> dids, Map<Integer,Integer> translate) {
		List<Integer> result = new ArrayList<Integer>();
		for ( Integer d : dids) {
			if (translate.containsKey(d)) {
				result.add(translate.get(d));
			} else {
				result.add(-1);
			}
		}
		return result;
	}
	
    /**
     * Sums factors per encoding: adding "A" with 0.5 and then 1.5 leaves 2.0 under "A".
     */
    private void increment(Map<String,Double> buffer, String encoding, Double factor) {
        Double current = buffer.get(encoding);
        if (current == null) {
            current = factor;
        } else {
            current += factor;
        }
        if (_DEBUG_5) {
            System.out.println("[DEBUG-5] encoding @increment() : " + encoding + " with count : " + current);
        }
        buffer.put(encoding, current );
    }
    
    /**
     * Keyed by list content, so equal node lists coming from different encodings add into one
     * entry.
     */
    private void incrementNodes(Map<List<Integer>,Double> buffer, List<Integer> nodes, Double factor) {
        Double current = buffer.get(nodes);
        if (current == null) {
            current = factor;
        } else {
            current += factor;
        }
        buffer.put(nodes, current );
    }
    
    /**
     * Keeps only encodings whose node list is a key of wordsBuffer, paired with their id. This
     * guarantees that syncWords finds a span collection for every registered word.
     */
    private Collection<Pair<List<Integer>, Long>> transform(
            Map<String, Long> idx,
            Map<List<Integer>, Collection<Pair<Integer, Integer>>> wordsBuffer) {
        Collection<Pair<List<Integer>, Long>> result = new HashSet<Pair<List<Integer>, Long>>();
        for (Map.Entry<String, Long> e : idx.entrySet()) {
            List<Integer> nodes = EncodingTreeUtil.encoding2NodeList(e.getKey());
            if (wordsBuffer.containsKey(nodes)) {
                result.add(new ImmutablePair<List<Integer>, Long>(nodes, e.getValue()));
            }
        }
        return result;
    }
    
    /**
     * Joins each span of the given id list with spaces and sets its count to 1.0 under (span text,
     * id). With uids [5, 9, -1], span (0,2) gives "5 9" and span (1,3) is skipped because it
     * contains -1.
     */
    private Map<Pair<String,Long>,Double> syncWords(List<Integer> uids, 
            Map<List<Integer>, Collection<Pair<Integer, Integer>>> possibleWords,
            Collection<Pair<List<Integer>, Long>> registeredWords) {
        Map<Pair<String,Long>,Double> freq = new HashMap<Pair<String,Long>,Double>();
        for (Pair<List<Integer>, Long> w : registeredWords) {
            Collection<Pair<Integer, Integer>> texts = possibleWords.get(w.getKey());
            StringBuilder sb;
            for (Pair<Integer,Integer> p : texts) {
                sb = new StringBuilder();
                for (Integer i : uids.subList(p.getLeft(), p.getRight())) {
                    sb.append(i).append(" ");
                }
                String uidStr = sb.toString().trim();
                if (uidStr.indexOf(Integer.toString(-1)) == -1) {  // Skip spans with unknown words
                    freq.put(new ImmutablePair<String,Long>(uidStr,w.getValue()), 1.0);
                }
            }
        }
        return freq;
    }
    
    /**
     * Only reads ids and writes nothing. Entries whose id is not positive are dropped, so {"a"=3,
     * "b"=0} yields {"a"=3}.
     */
    private Map<String,Long> syncFreqTable(final Map<String, Double> buffer, final IConn conn) 
            throws SQLException {
        Map<String,Long> result = new HashMap<String,Long>();
        Map<String, Long> idx = freqTable.getKid(buffer.keySet(), conn);
        for (Map.Entry<String, Long> id : idx.entrySet()) {
            if (id.getValue() > 0) {
                result.put(id.getKey(), id.getValue());
            }
        }
        return result;
    }
	
}
