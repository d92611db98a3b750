package com.jaltenor.graphIt.pool;

import com.jaltenor.graphIt.serialize.Serializer;

import java.io.Writer;
import java.util.Map;

/**
 * The compiled graphit files of an LU type, lent out one entry at a time.
 */
public class GraphitPool {

    /**
     * Lends the graphit of that file name, or null when the LU type has no such file. Close the entry after use.
     */
    public Entry get(String file) {
        throw new UnsupportedOperationException("gap");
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
