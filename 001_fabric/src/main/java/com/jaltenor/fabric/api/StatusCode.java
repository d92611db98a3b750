package com.jaltenor.fabric.api;

/**
 * HTTP status codes the web API sets on its responses.
 */
public enum StatusCode {
    OK(200),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    INTERNAL_SERVER_ERROR(500),
    SERVICE_UNAVAILABLE(503);

    private final int code;

    StatusCode(int code) {
        this.code = code;
    }

    /**
     * The numeric HTTP status.
     */
    public int code() {
        return code;
    }
}
