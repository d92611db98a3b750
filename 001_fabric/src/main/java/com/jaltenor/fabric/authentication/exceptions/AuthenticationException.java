package com.jaltenor.fabric.authentication.exceptions;

/**
 * Authentication failed. It may carry the HTTP status to answer with; 0 means the default
 * (401).
 */
public class AuthenticationException extends RuntimeException {

    private final int code;

    public AuthenticationException(String message) {
        this(message, 0);
    }

    public AuthenticationException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int code() {
        return code;
    }
}
