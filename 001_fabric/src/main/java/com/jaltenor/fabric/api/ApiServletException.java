package com.jaltenor.fabric.api;

/**
 * Thrown by an endpoint to end the call with a given HTTP status and message.
 */
public class ApiServletException extends RuntimeException {
    private final int code;

    public ApiServletException(String message, int code) {
        super(message);
        this.code = code;
    }

    public ApiServletException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    /**
     * The HTTP status the call ends with.
     */
    public int code() {
        return code;
    }
}
