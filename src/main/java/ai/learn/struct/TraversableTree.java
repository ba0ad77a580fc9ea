/*
 * Gives encoding trees a post-order list of their nodes and a check on whether the node's
 * encoding, as plain text, matches any substitution entry.
 */
package ai.learn.struct;

import ai.keywords.SubstitutionUtil;
import ai.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class TraversableTree implements EncodingTree {

    @Override
    public List<EncodingTree> dfsTraverse() {
        List<EncodingTree> result = new ArrayList<EncodingTree>();
        for (EncodingTree t: this.children())
            result.addAll(t.dfsTraverse());
        // Added after all descendants, so each node follows its subtree and the root comes last.
        result.add(this);
        return result;
    }

    @Override
    public boolean isHashDictable() {
        boolean result = false;
        Map<String,Integer> matched = SubstitutionUtil.lookupByPlainText(StringUtils.toPlainText(this.getEncoding()));
        if (matched.size() > 0) {
            result = true;
        }
        return result;
    }
}
