/*
 * Tree node that holds a value and an ordered list of children; its identity is its encoding
 * string. It implements children and getEncoding itself and extends TraversableTree.
 */
package ai.learn.struct;

import java.util.List;

public class StructEncodingTree extends TraversableTree {

    private final String value;
    private final List<EncodingTree> children;

    public StructEncodingTree(String value, List<EncodingTree> children) {
        this.value = value;
        // The list is stored without copying, so later changes to it also change this tree.
        this.children = children;
    }

    @Override
    public List<EncodingTree> children() {
        return children;
    }

    @Override
    public String getEncoding() {
        // A leaf prints its value, while an inner node prints only its children, never its own
        // value: a ',' node over leaves 1 and 2 gives "((1)(2))".
        StringBuilder sb = new StringBuilder("(");
        if (children.isEmpty()) sb.append(value);
        for (EncodingTree child : children) sb.append(child.getEncoding());
        return sb.append(")").toString();
    }

    @Override
    public boolean equals(Object o) {
        // Rebuilds both encodings on every call, so it costs time in proportion to the tree size;
        // trees with the same shape and leaves are equal even if their inner values differ.
        return o instanceof StructEncodingTree && getEncoding().equals(((StructEncodingTree) o).getEncoding());
    }

    @Override
    public int hashCode() {
        return getEncoding().hashCode();
    }

    @Override
    public String toString() {
        return getEncoding();
    }
}
