package com.jaltenor.fabric.parser.analyzer;

/**
 * The result of analyzing a statement: the {@link SqlInfo} of the outer query, which holds its inner
 * queries.
 */
public class SqlHierarchy {

    private final SqlInfo sqlInfo;

    public SqlHierarchy(SqlInfo sqlInfo) {
        this.sqlInfo = sqlInfo;
    }

    public SqlInfo sqlInfo() {
        return sqlInfo;
    }
}
