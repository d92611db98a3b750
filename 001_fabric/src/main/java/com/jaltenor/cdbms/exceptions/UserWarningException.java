package com.jaltenor.cdbms.exceptions;

/**
 * A request that did nothing, reported to the user as a warning.
 */
public class UserWarningException extends CdbmsException {

    public UserWarningException(String message) {
        super(message);
    }
}
