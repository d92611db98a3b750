package com.jaltenor.cdbms.exceptions;

/**
 * Pending delta updates of a failed sync could not be counted or moved to the error table.
 */
public class DeltaFailedToWriteErrorsException extends CdbmsException {

    public DeltaFailedToWriteErrorsException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
