/*
 * Learning settings: a debug level read from ai.debug and a pool wait unit.
 */
package ai.learning;

public class AiGlobalLrn {

    public static final int _DEBUG_LEVEL = Integer.getInteger("ai.debug", 0);
    public static final long POOL_WAIT_UNIT = 100L;
}
