package com.jaltenor.fabric.authentication.exceptions;

/**
 * A session token (JWT) could not be created or read.
 */
public class FabricJwtException extends RuntimeException {

    public FabricJwtException(String message) {
        super(message);
    }

    public FabricJwtException(String message, Throwable cause) {
        super(message, cause);
    }
}
