/*
 * Subclasses supply the dictionary lookup; call parses the candidate with it, stores the result in
 * the shared RESULT map and returns it.
 */
package ai.learning.mr.mapper;

import ai.learning.text.SubstitutionString;
import ai.learning.text.SubstutionStrings;
import ai.mr.IMapper;
import lombok.Setter;

import java.util.Map;

/** Puts at indexTracker in RESULT the candidate, substituted by what lookupSearchText finds in it. */
public abstract class RoughSubstitutionMapper implements IMapper {

    @Setter
    private Map<String, Object> parameters;

    protected abstract Map<String, Integer> lookupSearchText(String text);

    @Override
    @SuppressWarnings("unchecked")
    public Object call() {
        String candidate = (String) parameters.get("substitutionCandidate");
        // The lookup's keys become the substitutable phrases; an empty map leaves the candidate as
        // plain whitespace-split units.
        SubstitutionString result = SubstutionStrings.parseTextWithSubstitution(candidate, lookupSearchText(candidate));
        ((Map<Integer, SubstitutionString>) parameters.get("RESULT")).put((Integer) parameters.get("indexTracker"), result);
        return result;
    }
}
