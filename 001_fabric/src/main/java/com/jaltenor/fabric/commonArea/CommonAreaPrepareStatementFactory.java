package com.jaltenor.fabric.commonArea;

import java.sql.PreparedStatement;
import java.util.function.Supplier;

/**
 * Holds the wrapper that the common area puts around its prepared statements, set at boot.
 */
public class CommonAreaPrepareStatementFactory {
    private static final CommonAreaPrepareStatementFactory INSTANCE = new CommonAreaPrepareStatementFactory();

    private volatile TriFunction<String, Supplier<CommonTableTransaction>, PreparedStatement, PreparedStatement> factory;

    private CommonAreaPrepareStatementFactory() {
    }

    /**
     * A function of three arguments.
     */
    @FunctionalInterface
    public interface TriFunction<A, B, C, R> {
        R apply(A a, B b, C c);
    }

    public static CommonAreaPrepareStatementFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the wrapper: (query, transaction supplier, statement) to the wrapped statement.
     */
    public void set(TriFunction<String, Supplier<CommonTableTransaction>, PreparedStatement, PreparedStatement> factory) {
        this.factory = factory;
    }
}
