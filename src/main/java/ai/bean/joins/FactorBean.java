/*
 * Immutable value pairing a pattern string with its numeric factor.
 */
package ai.bean.joins;

import lombok.Value;

@Value
public class FactorBean {
    String pattern;
    Double factor;
}
