/*
 * Immutable name and encoding of one uni_node row, filled by UniHash.
 */
package ai.index.unindex.impl;

import lombok.Value;

@Value
public class UniHashEntry {
    String name;
    String longEncoding;
}
