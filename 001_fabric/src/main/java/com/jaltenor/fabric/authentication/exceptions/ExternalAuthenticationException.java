package com.jaltenor.fabric.authentication.exceptions;

/**
 * An external identity provider failed or refused the login.
 */
public class ExternalAuthenticationException extends RuntimeException {

    public ExternalAuthenticationException(String message) {
        super(message);
    }

    public ExternalAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
