package com.jaltenor.fabric.parser;

/**
 * Thrown when a text cannot be parsed.
 */
public class JSQLParserException extends Exception {

    public JSQLParserException(String message) {
        super(message);
    }

    public JSQLParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
