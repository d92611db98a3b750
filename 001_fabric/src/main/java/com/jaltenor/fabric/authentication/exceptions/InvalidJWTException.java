package com.jaltenor.fabric.authentication.exceptions;

/**
 * A session token (JWT) is malformed, forged or expired.
 */
public class InvalidJWTException extends RuntimeException {

    public InvalidJWTException(String message) {
        super(message);
    }
}
