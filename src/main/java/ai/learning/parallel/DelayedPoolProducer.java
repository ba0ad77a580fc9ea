package ai.learning.parallel;

import ai.dao.Pool;
import ai.mr.pipeline.Consumer;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Produces from the items of a pool, waiting waitUnit ms when it is empty, up to waits times in a row. */
@AllArgsConstructor
public abstract class DelayedPoolProducer<T, P> {

    private final int waits;
    private final long waitUnit;
    private final int batch;
    @Getter
    private final Pool<P> pool;

    public abstract void init();

    public abstract void cleanup();

    protected abstract Collection<T> delayedProduce(P item) throws Exception;

    /** Takes up to batch items at a time and hands every value produced from them to the consumer. */
    public void produce(Consumer<T> consumer) throws Exception {
        init();
        consumer.init();
        for (int waited = 0; waited < waits;) {
            List<P> items = new ArrayList<>();
            for (P item; items.size() < batch && (item = pool.getItem()) != null;) items.add(item);
            if (items.isEmpty()) {
                ++waited;
                Thread.sleep(waitUnit);
                continue;
            }
            waited = 0;
            for (P item : items) {
                Collection<T> produced = delayedProduce(item);
                if (produced != null) {
                    for (T value : produced) consumer.consume(value);
                }
            }
        }
        cleanup();
        consumer.cleanup();
    }
}
