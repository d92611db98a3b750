package com.jaltenor.fabric.parser.analyzer;

import com.jaltenor.fabric.parser.statement.Statement;

/**
 * Walks a parsed statement and collects the tables and columns it reads.
 */
public class SqlStatementAnalyzer {

    private final Statement statement;

    public SqlStatementAnalyzer(Statement statement) {
        this.statement = statement;
    }

    public SqlHierarchy getSqlHierarchy() {
        throw new UnsupportedOperationException("gap");
    }
}
