/*
 * Substitutes node uids into the text under "substitutionCandidate", adds the resulting
 * SubstitutionString to the collection the caller put under "RESULT", and also returns it, so the
 * caller can collect results either way.
 */
package ai.learning.mr.mapper;

import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;
import ai.mr.IMapper;
import lombok.Setter;

import java.util.Collection;
import java.util.Map;

public class UIDSubstitutionMapper implements IMapper {

    @Setter
    private Map<String, Object> parameters;

    @Override
    @SuppressWarnings("unchecked")
    public Object call() {
        SubstitutionString result = SubstitutionUtil.substituteNodeUID((String) parameters.get("substitutionCandidate"));
        ((Collection<SubstitutionString>) parameters.get("RESULT")).add(result);
        return result;
    }
}
