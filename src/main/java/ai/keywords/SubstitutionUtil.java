/*
 * Static helpers that turn text into substitution strings, whose words are replaced by node ids,
 * and turn such strings back into text, id lists or tree encodings. Dictionary ids (dids) are
 * mapped to node ids through DictZindex, with StructureDict as a fallback, and the plain text for
 * a node id is picked among its dids by a hint or by shortest length. Bulk work goes to IMapper
 * instances registered in a QueryContainer. Each mapper gets a parameter map whose RESULT entry is
 * a shared concurrent collection, and that collection is read only after container.run() and the
 * container's close. The index-keyed buffers ("indexTracker") let the parallel methods return
 * results in input order.
 */
package ai.keywords;

import ai.core.matrix.LCS;
import ai.index.DictZindex;
import ai.index.StructureDict;
import ai.index.unindex.impl.StructureDictEntry;
import ai.index.unindex.impl.UniDict;
import ai.index.unindex.impl.UniDictText;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;
import ai.index.unindex.impl.UniNode;
import ai.learn.struct.EncodingTreeUtil;
import ai.learning.AiGlobalLrn;
import ai.learning.mr.mapper.RoughDIDSubstitutionMapper;
import ai.learning.mr.mapper.RoughUIDSubstitutionMapper;
import ai.learning.mr.mapper.SubstituteEncodingTreeUid2TextMapper;
import ai.learning.mr.mapper.UIDSubstitutionMapper;
import ai.learning.text.SubstitutionString;
import ai.learning.text.SubstutionStrings;
import ai.mr.IMapper;
import ai.mr.container.QueryContainer;
import ai.utils.StringUtils;
import ai.utils.db.DBMapReduceQueryUtil;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class SubstitutionUtil {

	/**
	 * Debug switches read by the print statements below; a higher level turns on every lower flag
	 * as well.
	 */
	private static boolean _DEBUG_5 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_1 = false;
	
	static {
		// Each check uses >=, so a level of 3 sets _DEBUG_3, _DEBUG_2 and _DEBUG_1 and leaves 4
		// and 5 off.
		if ( AiGlobalLrn._DEBUG_LEVEL >= 5 ) _DEBUG_5 = true;
		if ( AiGlobalLrn._DEBUG_LEVEL >= 4 ) _DEBUG_4 = true;
		if ( AiGlobalLrn._DEBUG_LEVEL >= 3 ) _DEBUG_3 = true;
		if ( AiGlobalLrn._DEBUG_LEVEL >= 2 ) _DEBUG_2 = true;
		if ( AiGlobalLrn._DEBUG_LEVEL >= 1 ) _DEBUG_1 = true;
	}
	
	
	/**
	 * The protected constructor keeps callers outside the package or subclasses from creating
	 * instances; every member is static.
	 */
	protected SubstitutionUtil() {};
	
	@SneakyThrows
	public static SubstitutionString substituteNodeFullTextEncoding( SubstitutionString text, UniHash uniHash ) {
		SubstitutionString result = null;
		// With no substitution positions the input object itself is returned, and no query is run.
		if ( text.getSubsitutionPositions().isEmpty() ) return text;
		if ( _DEBUG_4 ) System.out.println( "[DEBUG-4] Input for substitution@substituteNodeFullTextEncoding : " + text );
		// Entries are keyed by the uids that appear as keys of the substitution words.
		Map< Integer, UniHashEntry > entries = DBMapReduceQueryUtil.initUniHashEntries( text.getSubstitutionWords().keySet(), uniHash );
		Map< Integer, String > encodings = new ConcurrentHashMap<>();
		// Try-with-resources closes the container after run(), so encodings is complete before the
		// loop below reads it.
		try( QueryContainer container = new QueryContainer() ) {
			for ( Entry< Integer, UniHashEntry > entry : entries.entrySet() ) {
				IMapper mapper = new SubstituteEncodingTreeUid2TextMapper();
				Map< String, Object > param = new HashMap<>();
				param.put( "RESULT", encodings );
				param.put( "encoding", entry.getValue().getLongEncoding() );
				param.put( "uid", entry.getKey() );
				param.put( "uniHash", uniHash );
				mapper.setParameters( param );
				container.registerMapper( mapper );
			}
			container.run();
		}
		// Each encoding string is parsed raw and keyed by uid, and changeOfSubstitution swaps
		// these in; a uid that gets no encoding is absent from converted.
		Map< Integer, SubstitutionString > converted = new HashMap<>();
		for ( Entry< Integer, String > entry : encodings.entrySet() ) {
			if ( _DEBUG_4 ) System.out.println( "[DEBUG-4] Output-1 for substitution@substituteNodeFullTextEncoding : " + result );
			converted.put( entry.getKey(), SubstutionStrings.parseTextRaw( entry.getValue() ) );
		}
		result = text.changeOfSubstitution( converted );
		if ( _DEBUG_4 ) System.out.println( "[DEBUG-4] Output-2 for substitution@substituteNodeFullTextEncoding : " + result );
		return result;
	}
	
	public static SubstitutionString substituteNodeUID(String text) {
		// The raw parse only supplies shingles for the dictionary lookup; the original text is
		// then parsed again with the text-to-uid dictionary.
		SubstitutionString raw = SubstutionStrings.parseTextRaw( text );
		if ( _DEBUG_4 ) System.out.println( "[DEBUG-4]Coming into substituteNodeUID(), text : " + text + " -- raw : " + raw );
		Map< String, Integer > dict = constructUIDDict( raw );
		return SubstutionStrings.parseTextWithSubstitution(text, dict );
	}
	
	/**
	 * Maps text to node id, given text to did. All dids are translated in one batch. A did with no
	 * node id is checked against StructureDict, and if isInstance gives a positive id, every node
	 * of that structure is added under its own UniNode name instead of the original key. For
	 * example, did 7 with no nid, isInstance(7)=3 and nodes 11 and 12 give name(11)→11 and
	 * name(12)→12. Dids that fit neither case are dropped.
	 */
	public static Map< String, Integer > translateDid2Uid( Map<String, Integer> matched ) {
		DictZindex idx = new DictZindex();
		Map< Integer, Integer > translated = idx.getNidByDid( matched.values() );
		Map< String, Integer > lookupResult = new HashMap<>();
		for ( Entry< String, Integer > entry : matched.entrySet() ) {
			if ( translated.containsKey( entry.getValue() ) ) {
				lookupResult.put( entry.getKey(), translated.get( entry.getValue() ) );
			} else {
				//Check struct dict
				int did = entry.getValue();
				StructureDict sd = new StructureDict();
				int id = sd.isInstance( did );
				if ( id > 0 ) {
					StructureDictEntry se = sd.find( id );
					Collection< Integer > uids = se.getNodes();
					UniNode un = new UniNode();
					for ( Integer uid : uids ) {
						lookupResult.put( un.getNameByUid( uid ), uid );
					}
				}
			}
		}
		return lookupResult;
	}
	
	/**
	 * Looks up every k-shingle for k from 1 to text.length(), limited to the given nodes. A 3-word
	 * text makes 3+2+1 = 6 lookups, and a later match for the same key overwrites an earlier one.
	 */
	public static Map< String, Integer > constructUIDDict( Collection< Integer > nodes, SubstitutionString text ) {
		Map< String, Integer > result = new HashMap<>();
		UniDictText dict = new UniDictText();
		for ( int i = 1; i <= text.length(); ++i ) {
			for ( SubstitutionString k : text.kshingles( i ) ) {
				result.putAll( dict.lookupNodesByPlainText( nodes, k.toFullString() ) );
			}
		}
		return result;
	}
	
	/**
	 * Same shingle sweep over the whole dictionary; each shingle's did matches are translated to
	 * uids before they are merged.
	 */
	public static Map< String, Integer > constructUIDDict( SubstitutionString text ) {
		Map< String, Integer > result = new HashMap<>();
		UniDict dict = new UniDict();
		for ( int i = 1; i <= text.length(); ++i ) {
			for ( SubstitutionString k : text.kshingles( i ) ) {
				Map< String, Integer > matched = dict.lookupByPlainText( k.toFullString() );
				result.putAll( SubstitutionUtil.translateDid2Uid( matched ) );
			}
		}
		return result;
	}
	
	public static Map< String, Integer > lookupByPlainText( Collection< Integer > nodes, String plainText ) {
		UniDictText hash = new UniDictText();
		Map< String, Integer > matched = hash.lookupNodesByPlainText( nodes, plainText );
		return matched;
	}
	
	/**
	 * The dictionary hits carry dids, so they pass through translateDid2Uid and return uids.
	 */
	public static Map< String, Integer > lookupByPlainText( String plainText ) {
		UniDict hash = new UniDict();
		Map< String, Integer > matched = hash.lookupByPlainText( plainText );
		matched = SubstitutionUtil.translateDid2Uid( matched );
		return matched;
	}
	
	public static String getPlainText( int nid ) {
		// An empty hint sends multi-did nids to the shortest-text rule.
		return getPlainText( nid, "" );
	}
	
	/**
	 * @param hint solves conflicting dids over one nid by using the given hint.  
	 */
	public static String getPlainText( int nid, String hint ) {
		// Returns null when the nid has no did, that did's text when it has one, and otherwise a
		// choice among several.
		String result = null;
		DictZindex idx = new DictZindex();
		UniDict dict = new UniDict();
		Collection< Integer > dids = idx.getDidByNid( nid );
		if ( dids.size() > 1 ) {
			if ( _DEBUG_3 ) for ( int did : dids ) System.out.println( "[DEBUG-3]Multiple dids on nid: " + nid + " as did: " + did );
			// A null or empty hint falls back to picking the shortest text.
			if ( hint != null && hint.length() > 0 ) {
				result = getPlainText( dids, dict, hint );
			} else {
				result = getPlainText( dids, dict );
			}
		} else if ( dids.size() > 0 ) {
			int did = dids.iterator().next();
			result = dict.getPlainText( did );
		}
		return result;
	}
	
	/**
	 * Keeps the dids whose text contains the hint. With several, the shortest of them wins; with
	 * one, it is used. With none, the text with the longest LCS against the hint is taken, ties
	 * keep the first seen, and "" comes back if every LCS is 0. For example, with hint "bank",
	 * "river bank" (10 chars) beats "bank account" (12).
	 */
	private static String getPlainText( Collection< Integer > dids, UniDict dict, String hint ) {
		String result = "";
		Set< Integer > cdids = new HashSet<>();
		for ( int did : dids ) {
			String tmpS = dict.getPlainText( did );
			if ( tmpS.contains( hint ) ) cdids.add( did );
		}
		if ( cdids.size() > 1 ) {
			result = getPlainText( cdids, dict );
		} else if ( cdids.size() > 0 ) {
			result = dict.getPlainText( cdids.iterator().next() );
		} else {
			int maxLen = 0;
			for ( int did : dids ) {
				String tmpS = dict.getPlainText( did );
				if ( LCS.lcs( tmpS, hint ) > maxLen ) {
					maxLen = LCS.lcs( tmpS, hint );
					result = tmpS;
				}
			}
		}
		return result;
	}
	
	/**
	 * Shortest text wins, and ties keep the first in iteration order; empty dids yield "".
	 */
	private static String getPlainText( Collection< Integer > dids, UniDict dict ) {
		String result = "";
		int minLen = Integer.MAX_VALUE;
		for ( int did : dids ) {
			String tmpS = dict.getPlainText( did );
			if ( tmpS.length() < minLen ) {
				minLen = tmpS.length();
				result = tmpS;
			}
		}
		return result;
	}
	
	public static Map< Integer, Double > matchHitByPlainTextFuzzy( Collection< Integer > nodes, String plainText ) {
		UniDictText hash = new UniDictText();
		Map< Integer, Double > matched = hash.hitNodesByPlainText( nodes, plainText );
		return matched;
	}
	
	/**
	 * Scores come keyed by did and are re-keyed by node id. Dids without a node id are dropped,
	 * and two dids on one nid leave the later score.
	 */
	public static Map< Integer, Double > matchHitByPlainTextFuzzy( String plainText ) {
		UniDict hash = new UniDict();
		Map< Integer, Double > matched = hash.matchHitByPlainTextFuzzy( plainText );
		Map< Integer, Double > result = new HashMap<>();
		DictZindex idx = new DictZindex();
		Map< Integer, Integer > translated = idx.getNidByDid( matched.keySet() );
		for ( Entry< Integer, Double > d : matched.entrySet() ) {
			if ( translated.containsKey( d.getKey() ) ) {
				result.put( translated.get( d.getKey() ), d.getValue() );
			}
		}
		return result;
	}
	
	/**
	 * Placeholders "(1)", "(2)", … are replaced in order with "(substitution)", and the result is
	 * then parsed as a node tree and re-encoded. For example, ["a","b"] and "(1)+(2)" become
	 * "(a)+(b)" before parsing. "(1)" does not match inside "(10)", because the closing
	 * parenthesis must follow.
	 */
	public static String substituteNode( List< String > substitutions, String factorStr ) {
		String result = factorStr;
		for ( int i = 0; i < substitutions.size(); ++i ) {
			String toReplace = "(" + Integer.toString( i + 1 ) + ")";
			String replacement = "(" + substitutions.get( i ) + ")";
			result = result.replace( toReplace, replacement );
		}
		result = EncodingTreeUtil.parseNodeTree( result ).getEncoding();
		return result;
	}
	
	/**
	 * Same placeholder replacement as substituteNode, but the result is parsed and re-encoded as a
	 * structure tree.
	 */
	public static String substituteStruct( List< String > substitutions, String factorStr ) {
		String result = factorStr;
		for ( int i = 0; i < substitutions.size(); ++i ) {
			String toReplace = "(" + Integer.toString( i + 1 ) + ")";
			String replacement = "(" + substitutions.get( i ) + ")";
			result = result.replace( toReplace, replacement );
		}
		result = EncodingTreeUtil.parseStructTree( result ).getEncoding();
		return result;
	}
	
	@SneakyThrows
	public static Collection< SubstitutionString > substituteUID( Collection< String > inputs ) {
		// Copying into a HashSet drops duplicate inputs, so the output can be shorter than the
		// input and its order is not the input order.
		inputs = new HashSet<>( inputs );
		if ( _DEBUG_4 ) System.out.println( "[DEBUG-4] " + inputs.size() + " inputs @substituteUID" );
		Map< Integer, SubstitutionString > roughBuffer = new ConcurrentHashMap<>();//temporary for storing short 
		Set< SubstitutionString > regBuffer = Collections.newSetFromMap( new ConcurrentHashMap<>() );
		try ( QueryContainer container = new QueryContainer() ) {
			int counter = 0;
			for ( String k : inputs ) {
				IMapper subMapper = null;
				// Inputs of at most 10 characters go to the rough mapper, keyed by index into
				// roughBuffer; longer ones go to the regular mapper, which fills a concurrent set.
				if ( k.length() <= 10 ) {
					subMapper = new RoughUIDSubstitutionMapper();
					Map< String, Object > param = new HashMap<>();
					param.put( "indexTracker", counter++ );
					param.put( "RESULT", roughBuffer );
					param.put( "substitutionCandidate", k );
					subMapper.setParameters( param );
				} else {
					subMapper = new UIDSubstitutionMapper();
					Map< String, Object > param = new HashMap<>();
					param.put( "RESULT", regBuffer );
					param.put( "substitutionCandidate", k );
					subMapper.setParameters( param );
					container.registerMapper( subMapper );
				}
				container.registerMapper( subMapper );
			}
			container.run();
		}
//		reduce
		if ( _DEBUG_5 ) System.out.println( "[DEBUG-5] #" + ( roughBuffer.size() + regBuffer.size() ) + " buffers @substituteUID" );
		// Regular results come first and rough ones follow.
		List< SubstitutionString > subbed = new ArrayList<>();
		subbed.addAll( regBuffer );
		subbed.addAll( roughBuffer.values() );
		return subbed;
	}
	
	@SneakyThrows
	public static Collection< SubstitutionString > parallelSubstituteUID( Collection< String > inputs ) {
		Set< SubstitutionString > buffer = Collections.newSetFromMap( new ConcurrentHashMap<>() );
		try ( QueryContainer container = new QueryContainer() ) {
			for ( String k : inputs ) {
				IMapper subMapper = new UIDSubstitutionMapper();
				Map< String, Object > param = new HashMap<>();
				param.put( "RESULT", buffer );
				param.put( "substitutionCandidate", k );
				subMapper.setParameters( param );
				container.registerMapper( subMapper );
			}
			container.run();
		}
		return buffer;
	}
	
	@SneakyThrows
	public static List< SubstitutionString > parallelFuzzySubstituteDict( Collection< String > inputs ) {
		Map< Integer, SubstitutionString > buffer = new ConcurrentHashMap<>();
		try ( QueryContainer container = new QueryContainer() ) {
			int counter = 0;
			for ( String k : inputs ) {
				IMapper subMapper = new RoughDIDSubstitutionMapper();
				Map< String, Object > param = new HashMap<>();
				param.put( "indexTracker", counter++ );
				param.put( "RESULT", buffer );
				param.put( "substitutionCandidate", k );
				subMapper.setParameters( param );
				container.registerMapper( subMapper );
			}
			container.run();
		}
		List< SubstitutionString > result = new ArrayList<>();
		for ( int i = 0; i < inputs.size(); ++i ) {
			result.add( buffer.get( i ) );
		}
		return result;
	}
	
	@SneakyThrows
	public static List< SubstitutionString > parallelFuzzySubstitution( List< String > inputs ) {
		if ( _DEBUG_4 ) System.out.println( "[DEBUG-4] " + inputs.size() + " inputs @parallelFuzzySubstitution with size : " + inputs.size() );
		Map< Integer, SubstitutionString > buffer = new ConcurrentHashMap<>();
		try ( QueryContainer container = new QueryContainer() ) {
			int counter = 0;
			for ( String k : inputs ) {
				IMapper subMapper = new RoughUIDSubstitutionMapper();
				Map< String, Object > param = new HashMap<>();
				param.put( "indexTracker", counter++ );
				param.put( "RESULT", buffer );
				param.put( "substitutionCandidate", k );
				subMapper.setParameters( param );
				container.registerMapper( subMapper );
			}
			container.run();
		}
		if ( _DEBUG_5 ) System.out.println( "[DEBUG-5] #" + buffer.size() + " buffers @parallelFuzzySubstitution" );
		List< SubstitutionString > result = new ArrayList<>();
		for ( int i = 0; i < inputs.size(); ++i ) {
			result.add( buffer.get( i ) );
		}
		return result;
	}
	
	/**
	 * The TreeMap sorts positions ascending, so the list follows the order of appearance; each
	 * position's uid is then resolved to its word's full string.
	 */
	public static List<String> substitutedStringtoNodeList( SubstitutionString sub ) {
		SortedMap< Integer, Integer > positionMap = new TreeMap<>( sub.getSubsitutionPositions() );
		Map< Integer, SubstitutionString > dict = new HashMap<>( sub.getSubstitutionWords() );
		List<String> subSymbolList = new ArrayList<>();
		for (Integer p: positionMap.keySet()) {
			int uid = positionMap.get(p);
			subSymbolList.add(dict.get(uid).toFullString());
		} 
		return subSymbolList;
	}
	
	/**
	 * Uids in order of position, with one entry per substitution position, so a repeated uid
	 * appears each time.
	 */
	public static List<Integer > substitutedStringtoUidList( SubstitutionString sub ) {
		SortedMap< Integer, Integer > positionMap = new TreeMap<>( sub.getSubsitutionPositions() );
		List<Integer> subSymbolList = new ArrayList<>();
		for (Integer p: positionMap.keySet()) {
			int uid = positionMap.get(p);
			subSymbolList.add(uid);
		} 
		return subSymbolList;
	}
	
	/**
	 * Negative ids are skipped and the rest become decimal strings; for example, [5, -1, 7] gives
	 * ["5", "7"].
	 */
	public static List< String > uidToString( List< Integer > uidList ) {
		List< String> fullTextList = new ArrayList<>();
		for ( Integer i : uidList ) {
			if ( i > -1 ) {
				fullTextList.add(i.toString());
			}
		}
		return fullTextList;
	}

	/**
	 * Sentences whose substituted form has more uids than maxLength are broken up by
	 * StringUtils.toShortPhrase. The output holds the substituted full strings, not the original
	 * input text.
	 */
	public static List<String> splitByNodeCounts(List<String> sentences, int maxLength) {
		List<String> finalSentences = new ArrayList<>();
		for ( SubstitutionString s : parallelFuzzySubstitution(sentences) ){
			if ( SubstitutionUtil.substitutedStringtoUidList( s ).size() > maxLength ) finalSentences.addAll(StringUtils.toShortPhrase(s.toFullString()));
			else finalSentences.add(s.toFullString());
		}
		return finalSentences;
	}
	
	/**
	 * Compares only the first shingle listed for each string; both keys must be present with
	 * non-empty lists.
	 */
	public static boolean isShingleOverlap( SubstitutionString s1, SubstitutionString s2, Map< SubstitutionString, List< SubstitutionString > > shingleMap ) {
		SubstitutionString k1 = shingleMap.get( s1 ).get( 0 );
		SubstitutionString k2 = shingleMap.get( s2 ).get( 0 );
		if ( k1.overlapsWith( k2 ) ) {
			return true;
		} else return false;
	}
	
	/**
	 * Approaches 1 and 3 map did to nid in a batch, and approaches 2 and 4 map each uid to itself.
	 * A non-null limit keeps only entries whose value is in it, and any other approach value gives
	 * an empty map.
	 */
	public static Map< Integer, Integer > generateTranslator( List< Integer > uids, Collection< Integer > limit, int _APPROACH ) {
		Map< Integer, Integer > translate = new HashMap<>();
		if ( _APPROACH == 3 || _APPROACH == 1 ) {//Dictionary Approach
			Map< Integer, Integer > translateBuffer = new DictZindex().getNidByDid( uids );
			for ( Entry< Integer, Integer > entry : translateBuffer.entrySet() ) {
				if ( limit == null ) translate.put( entry.getKey(), entry.getValue() );
				else if ( limit.contains( entry.getValue() ) ) translate.put( entry.getKey(), entry.getValue() );
			}
		} else if ( _APPROACH == 2 || _APPROACH == 4 ) {//Plain Text Approach
			for ( Integer uid : uids ) {
				if ( limit == null ) translate.put( uid, uid );
				else if ( limit.contains( uid ) ) translate.put( uid, uid );
			}
		}
		return translate;
	}
	
	public static Map< Integer, Integer > generateTranslator( List< Integer > uids, int _APPROACH ) {
		return generateTranslator( uids, null, _APPROACH );
	}
	
	/**
	 * Keeps the strings with a positive length whose toString() is also non-empty; the input order
	 * is preserved.
	 */
	public static List< SubstitutionString > filter( List< SubstitutionString > substituted ) {
		List< SubstitutionString > filter = new ArrayList<>();
		for ( SubstitutionString sbs : substituted ) {
			if ( _DEBUG_3 ) System.out.println( String.format( "[DEBUG-3] sbs size: %d -- sbs String size: %d", sbs.length(), sbs.toString().length() ) );
			if ( sbs.length() > 0 && sbs.toString().length() > 0 ) {
				filter.add( sbs );
			}
		}
		return filter;
	}
	
	
}
