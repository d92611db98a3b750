/*
 * Parses each SQL string with its own parser manager and keeps no results between calls, so every
 * call parses again.
 */
package com.jaltenor.fabric.session.parser;

import com.jaltenor.fabric.parser.parser.CCJSqlParserManager;
import com.jaltenor.fabric.parser.statement.Statement;
import com.jaltenor.fabric.session.common.FabricSessionException;

import java.io.StringReader;

public class SimpleStatementParser implements StatementParser {

    private CCJSqlParserManager parserManager = new CCJSqlParserManager();

    @Override
    public Statement apply(String q) {
        // Parse errors come back wrapped by FabricSessionException.wrap.
        return FabricSessionException.wrap(() -> parserManager.parse(new StringReader(q)));
    }
}
