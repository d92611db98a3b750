/*
 * SQLException carrying the message, SQL state and vendor code of an original exception, which it
 * keeps as its cause, plus a standard category that callers can check.
 */
package com.jaltenor.fabric.common.io.basic.exception;

import java.sql.SQLException;

public class StandardSqlException extends SQLException {

    public enum ExceptionStandardType {UNIQUE_CONSTRAINT, UNKNOWN}

    private final ExceptionStandardType standardType;

    public StandardSqlException(SQLException sqe, ExceptionStandardType standardType) {
        super(sqe.getMessage(), sqe.getSQLState(), sqe.getErrorCode(), sqe);
        this.standardType = standardType;
    }

    public ExceptionStandardType getStandardType() {
        return standardType;
    }
}
