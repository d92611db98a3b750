/*
 * An unchecked exception for data catalog failures. The wrap helpers run a function or procedure
 * and rethrow anything it throws wrapped in a DataCatalogException.
 */
package com.jaltenor.fabric.catalog;

public class DataCatalogException extends RuntimeException {
    public DataCatalogException(String message) {
        super(message);
    }

    public DataCatalogException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataCatalogException(Throwable cause) {
        super(cause);
    }

    public DataCatalogException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Catches every Throwable, including Errors and existing DataCatalogExceptions, and always
     * wraps it again as the cause of a new one.
     */
    public static <T> T wrap(com.jaltenor.fabric.common.Util.WrapFunction<T> wrap) {
        try {
            return wrap.f();
        } catch (Throwable e) {
            throw new DataCatalogException(e);
        }
    }

    public static void wrap(com.jaltenor.fabric.common.Util.WrapProcedure wrap) {
        try {
            wrap.f();
        } catch (Throwable e) {
            throw new DataCatalogException(e);
        }
    }
}
