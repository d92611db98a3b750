package com.jaltenor.cdbms.exceptions;

/**
 * A parser of an LU is missing or was asked for something it does not support.
 */
public class ParserException extends CdbmsException {

    public ParserException(String message) {
        super(message);
    }
}
