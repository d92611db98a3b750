package com.jaltenor.fabric.api;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * The response of one web API call: a thin wrapper over the servlet response.
 */
public class ApiResponse {
    private final HttpServletResponse response;
    private boolean streamed;

    public ApiResponse(HttpServletResponse response) {
        this.response = response;
    }

    public void setContentType(String type) {
        response.setContentType(type);
    }

    public void setContentLength(int length) {
        response.setContentLength(length);
    }

    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    public void setStatus(int status) {
        response.setStatus(status);
    }

    /**
     * The body stream, for endpoints that write their result themselves.
     */
    public OutputStream outputStream() {
        streamed = true;
        try {
            return response.getOutputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Whether the endpoint took the body stream, so its returned value is not written.
     */
    public boolean isStreamed() {
        return streamed;
    }

    public HttpServletResponse unwrap() {
        return response;
    }
}
