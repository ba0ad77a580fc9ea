/*
 * Tree view of an encoding, exposing its children, a depth-first traversal and its encoding
 * string.
 */
package ai.learn.struct;

import java.util.List;

public interface EncodingTree {

    List<EncodingTree> dfsTraverse();

    List<EncodingTree> children();

    boolean isHashDictable();

    String getEncoding();
}
