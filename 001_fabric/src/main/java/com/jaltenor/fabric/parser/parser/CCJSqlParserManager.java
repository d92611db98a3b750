package com.jaltenor.fabric.parser.parser;

import com.jaltenor.fabric.parser.JSQLParserException;
import com.jaltenor.fabric.parser.statement.Statement;

import java.io.Reader;

/**
 * Entry point of the statement parser: reads Fabric commands and SQL statements.
 */
public class CCJSqlParserManager {

    /**
     * Parses one statement from the text.
     */
    public Statement parse(Reader statementReader) throws JSQLParserException {
        throw new UnsupportedOperationException("gap");
    }
}
