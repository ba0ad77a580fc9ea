/*
 * Supplies the lookup through SubstitutionUtil.lookupByPlainText, which maps a text to an id.
 */
package ai.learning.mr.mapper;

import ai.keywords.SubstitutionUtil;

import java.util.Map;

public class RoughUIDSubstitutionMapper extends RoughSubstitutionMapper {

    @Override
    protected Map<String, Integer> lookupSearchText(String text) {
        return SubstitutionUtil.lookupByPlainText(text);
    }

}
