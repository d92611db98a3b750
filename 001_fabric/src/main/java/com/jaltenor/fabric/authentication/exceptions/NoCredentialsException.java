package com.jaltenor.fabric.authentication.exceptions;

/**
 * A request to authenticate carried no credentials at all.
 */
public class NoCredentialsException extends AuthenticationException {

    public NoCredentialsException() {
        super("No credentials were given");
    }
}
