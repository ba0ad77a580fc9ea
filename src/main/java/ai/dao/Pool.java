package ai.dao;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Pool<T> {

    protected final Queue<T> items;
    protected final Queue<T> returned = new ConcurrentLinkedQueue<>();

    public Pool(Collection<T> items) {
        this.items = new ConcurrentLinkedQueue<>(items);
    }

    /** @return the next item, null when the pool is empty. */
    public T getItem() {
        return items.poll();
    }

    /** Keeps the item aside; it is not served again. */
    public void returnItem(T item) {
        returned.add(item);
    }
}
