package com.jaltenor.cdbms.exceptions;

/**
 * A job could not be started, found or run.
 */
public class JobException extends CdbmsException {

    public JobException(String message) {
        super(message);
    }

    public JobException(String message, ErrorCodes errCode) {
        super(message, errCode);
    }
}
