/*
 * Unchecked exception for session failures; the wrap helpers run a lambda, rethrow runtime
 * exceptions unchanged and wrap checked ones in this type.
 */
package com.jaltenor.fabric.session.common;

import com.jaltenor.fabric.common.Log;

public class FabricSessionException extends RuntimeException {

    private static final Log log = Log.a(FabricSessionException.class);

    public FabricSessionException(String message) {
        super(message);
    }

    public FabricSessionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Copies the cause's message, which may be null, so the wrapped error reads like the original.
     */
    private FabricSessionException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /**
     * An IOException thrown by the lambda comes out as FabricSessionException; an
     * IllegalStateException passes through as it is.
     */
    public static <T> T wrap(WrapFunction<T> wrap) {
        try {
            return wrap.f();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new FabricSessionException(e);
        }
    }

    public static void wrap(WrapProcedure wrap) {
        try {
            wrap.f();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new FabricSessionException(e);
        }
    }

    @FunctionalInterface
    public interface WrapFunction<T> {
        T f() throws Exception;
    }

    @FunctionalInterface
    public interface WrapProcedure {
        void f() throws Exception;
    }
}
