/*
 * Wraps a simple JSqlParser select so its WHERE can be read and replaced as a Fabric expression;
 * the changes go into the wrapped statement, so jsql() and toString() show them.
 */
package com.jaltenor.fabric.parser.statement.select;

import com.jaltenor.fabric.parser.expression.Expression;
import com.jaltenor.fabric.parser.expression.SqlExpression;

/**
 * A simple SELECT ... FROM ... [WHERE ...]; toString() renders it back to SQL.
 */
public class PlainSelect extends Select {

    private final net.sf.jsqlparser.statement.select.PlainSelect plain;

    PlainSelect(net.sf.jsqlparser.statement.select.PlainSelect plain, int paramsCount) {
        super(plain, paramsCount);
        this.plain = plain;
    }

    public Expression getWhere() {
        // Wraps anew on each call; null when the select has no WHERE.
        return plain.getWhere() == null ? null : new SqlExpression(plain.getWhere());
    }

    public void setWhere(Expression where) {
        plain.setWhere(SqlExpression.jsql(where));
    }

    @Override
    public net.sf.jsqlparser.statement.select.PlainSelect jsql() {
        return plain;
    }
}
