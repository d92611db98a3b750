package com.jaltenor.cdbms.exceptions;

/**
 * The user is not allowed to perform the requested action.
 */
public class UnauthorizedException extends CdbmsException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
