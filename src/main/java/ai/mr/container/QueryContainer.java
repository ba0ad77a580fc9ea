/*
 * Gathers mappers and runs them together on a pool with one thread per available processor,
 * returning their outputs in registration order; call run before close, since a shut-down pool
 * rejects new tasks.
 */
package ai.mr.container;

import ai.mr.IMapper;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class QueryContainer implements AutoCloseable {

    private final List<IMapper> mappers = new ArrayList<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    public void registerMapper(IMapper mapper) {
        mappers.add(mapper);
    }

    /** Runs every registered mapper and waits; a mapper's failure is thrown again here. */
    @SneakyThrows
    public List<Object> run() {
        List<Object> outputs = new ArrayList<>();
        // invokeAll waits for every mapper and returns futures in list order, so output i belongs
        // to mapper i.
        for (Future<Object> f : executor.invokeAll(mappers)) {
            try {
                outputs.add(f.get());
            } catch (ExecutionException e) {
                throw e.getCause();
            }
        }
        return outputs;
    }

    @Override
    public void close() {
        executor.shutdown();
    }
}
