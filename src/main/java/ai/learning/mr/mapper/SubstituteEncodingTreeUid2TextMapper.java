package ai.learning.mr.mapper;

import ai.index.unindex.impl.UniHash;
import ai.mr.IMapper;
import ai.utils.StringUtils;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Puts at uid in RESULT the plain text of the encoding, each leaf uid replaced by its name. */
public class SubstituteEncodingTreeUid2TextMapper implements IMapper {

    @Setter
    private Map<String, Object> parameters;

    @Override
    @SuppressWarnings("unchecked")
    public Object call() {
        UniHash uniHash = (UniHash) parameters.get("uniHash");
        List<String> names = new ArrayList<>();
        for (String leaf : StringUtils.toPlainText((String) parameters.get("encoding")).split(" ")) {
            names.add(uniHash.find(Integer.parseInt(leaf)).getName());
        }
        String text = String.join(" ", names);
        ((Map<Integer, String>) parameters.get("RESULT")).put((Integer) parameters.get("uid"), text);
        return text;
    }
}
