package com.jaltenor.fabric.common.io.basic.exception.dbErrorParsers;

import com.jaltenor.fabric.common.io.basic.exception.StandardSqlException.ExceptionStandardType;

import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * Extends the table lookup: when it gives UNKNOWN, the exception message is searched for the
 * phrase "Unique constraint" in any case, and a hit yields UNIQUE_CONSTRAINT.
 */
public class GenericDbErrorParser extends DbErrorParser {

    public GenericDbErrorParser(String dbName) {
        super(dbName);
    }
    /**
     * Pattern.quote makes the phrase literal and find matches it anywhere, so "Error: UNIQUE
     * CONSTRAINT violated" matches.
     */
    private static final Pattern pattern = Pattern.compile(Pattern.quote("Unique constraint"), Pattern.CASE_INSENSITIVE);

    @Override
    public ExceptionStandardType parseStandardType(SQLException sqlException) {
        ExceptionStandardType exceptionStandardType = super.parseStandardType(sqlException);
        if (exceptionStandardType != ExceptionStandardType.UNKNOWN) return exceptionStandardType;
        String message = sqlException.getMessage();
        // A null message skips the search and leaves the result as UNKNOWN.
        if (message != null && pattern.matcher(message).find()) {
            exceptionStandardType = ExceptionStandardType.UNIQUE_CONSTRAINT;
        }
        return exceptionStandardType;
    }

    @Override
    public String dbName() {
        // The reported name is fixed and differs from the resource name passed to the constructor.
        return "unknown";
    }
    //example of a super extension of the basic DbErrorParser functionality
}
