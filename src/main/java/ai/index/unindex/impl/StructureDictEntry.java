/*
 * Immutable holder of the uids that make up one structure entry.
 */
package ai.index.unindex.impl;

import lombok.Value;

import java.util.Collection;

@Value
public class StructureDictEntry {
    Collection<Integer> nodes;
}
