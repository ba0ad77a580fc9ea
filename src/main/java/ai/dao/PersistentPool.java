package ai.dao;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/** A pool read from a file, one item a line. */
public class PersistentPool<T> extends Pool<T> {

    private final Path file;

    public PersistentPool(Path file, Function<String, T> reader) throws IOException {
        super(Files.readAllLines(file).stream().map(reader).collect(Collectors.toList()));
        this.file = file;
    }

    /** Writes the items still unserved and those returned back to the file. */
    public void flush() throws IOException {
        List<String> lines = new ArrayList<>();
        for (T item : items) lines.add(item.toString());
        for (T item : returned) lines.add(item.toString());
        Files.write(file, lines);
    }
}
