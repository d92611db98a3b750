package com.jaltenor.cdbms.exceptions;

/**
 * Anywhere in a cause chain, ends the sync as skipped instead of failed.
 */
public class SkipSyncException extends CdbmsException {

    public SkipSyncException(String message) {
        super(message);
    }
}
