package com.jaltenor.fabric.common.io.basic.exception;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Http exception
 * including status code and data
 **/
public class HttpException extends IOException {

    private final int code;
    private final String data;
    private final Map<String, Object> headers;

    /**
     * exception constructor
     *
     * @param message the exception message
     * @param cause   the cause
     * @param code    the status code
     */
    public HttpException(String message, Throwable cause, int code) {
        // With no headers given, an empty map is used.
        this(message, cause, code, Collections.emptyMap());
    }

    /**
     * exception constructor
     *
     * @param message the exception message
     * @param cause   the cause
     * @param code    the status code
     * @param headers the headers
     */
    public HttpException(String message, Throwable cause, int code, Map<String, Object> headers) {
        // The message is prefixed with the code. For example, 404 and "Not Found" give "404 - Not
        // Found", while getHtml returns "Not Found".
        super(code + " - " + message, cause);
        this.code = code;
        this.data = message;
        this.headers = headers;
    }

    /**
     * Get the status code
     *
     * @return the status code
     */
    public int getCode() {
        return code;
    }

    /**
     * Get the data
     *
     * @return the message
     */
    public String getHtml() {
        return data;
    }

    /**
     * Get the headers
     *
     * @return the headers
     */
    public Map<String, Object> headers() {
        // Returns the map passed to the constructor, not a copy.
        return headers;
    }
}
