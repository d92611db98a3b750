package com.jaltenor.cdbms.shared;

import com.jaltenor.fabric.parser.JSQLParserException;
import com.jaltenor.fabric.parser.parser.CCJSqlParserManager;
import com.jaltenor.fabric.parser.statement.Statement;

import java.io.StringReader;

/**
 * Parses SQL or command text into a statement with the project's own parser.
 */
public final class K2Parse {

    private K2Parse() {
    }

    public static Statement parse(String sql) throws JSQLParserException {
        return new CCJSqlParserManager().parse(new StringReader(sql));
    }
}
