/*
 * Overrides the search-text lookup to query a new UniDict by plain text on every call.
 */
package ai.learning.mr.mapper;

import ai.index.unindex.impl.UniDict;

import java.util.Map;

public class RoughDIDSubstitutionMapper extends RoughSubstitutionMapper {

    @Override
    protected Map<String,Integer> lookupSearchText(String text) {
        return new UniDict().lookupByPlainText(text);
    }

}
