/*
 * Handles items of type T; only consume may throw checked exceptions.
 */
package ai.mr.pipeline;

public interface Consumer<T> {

    void init();

    void consume(T item) throws Exception;

    void cleanup();
}
