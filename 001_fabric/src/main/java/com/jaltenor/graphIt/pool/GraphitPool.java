package com.jaltenor.graphIt.pool;

import com.jaltenor.graphIt.GraphitFile;
import com.jaltenor.graphIt.serialize.Serializer;

import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The compiled graphit files of an LU type, lent out one entry at a time. A file is compiled on
 * first use; a compiled graphit keeps no state between runs, so the entries share it.
 */
public class GraphitPool {

    private final Function<String, byte[]> files;
    private final Map<String, GraphitFile> compiled = new ConcurrentHashMap<>();

    /**
     * A pool over the graphit files given by name (null for a missing file).
     */
    public GraphitPool(Function<String, byte[]> files) {
        this.files = files;
    }

    /**
     * Lends the graphit of that file name, or null when the LU type has no such file. Close the entry after use.
     */
    public Entry get(String file) {
        GraphitFile graphit = compiled(file);
        if (graphit == null) {
            return null;
        }
        return new Entry() {
            @Override
            public Graphit get() {
                return graphit;
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * The compiled graphit of that file name, or null when the LU type has no such file; a file
     * that is no valid graphit throws IllegalArgumentException.
     */
    public GraphitFile compiled(String file) {
        GraphitFile graphit = compiled.get(file);
        if (graphit == null) {
            byte[] text = files.apply(file);
            if (text == null) {
                return null;
            }
            graphit = compiled.computeIfAbsent(file, f -> GraphitFile.compile(f, text));
        }
        return graphit;
    }

    /**
     * A lent graphit; closing returns it to the pool.
     */
    public interface Entry extends AutoCloseable {
        Graphit get();

        @Override
        void close();
    }

    /**
     * A compiled graphit file.
     */
    public interface Graphit {
        /**
         * Runs the graphit with the params and writes the result in the format to out.
         */
        void run(Map<String, Object> params, Serializer.Type format, Writer out);
    }
}
