/*
 * Holds a phrase text, which toString returns as is.
 */
package ai.dao.asynchron;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class PooledPhrase {

    @Getter
    private final String text;

    @Override
    public String toString() {
        return text;
    }
}
