package ai.learning.mr.mapper;

import ai.bean.joins.FactorBean;
import ai.learn.struct.EncodingTreeUtil;
import ai.mr.IMapper;
import lombok.Setter;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Numbers the leaves of a bracket from the left and reads the factor pattern that it gives. */
public class CalculateBracketFactorCountMapper implements IMapper {

    @Setter
    private Map<String, Object> parameters;

    @Override
    public Object call() {
        Matcher leaf = Pattern.compile("\\(,\\)").matcher((String) parameters.get("encoding"));
        StringBuffer numbered = new StringBuffer();
        for (int i = 1; leaf.find(); ++i) leaf.appendReplacement(numbered, "(" + i + ")");
        leaf.appendTail(numbered);
        return new FactorBean(EncodingTreeUtil.parseStructTree(numbered.toString()).getEncoding(), 1.0);
    }
}
