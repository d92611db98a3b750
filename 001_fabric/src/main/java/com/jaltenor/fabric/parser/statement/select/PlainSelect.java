package com.jaltenor.fabric.parser.statement.select;

import com.jaltenor.fabric.parser.expression.Expression;

/**
 * A simple SELECT ... FROM ... [WHERE ...]; toString() renders it back to SQL.
 */
public class PlainSelect extends Select {

    private Expression where;

    public Expression getWhere() {
        return where;
    }

    public void setWhere(Expression where) {
        this.where = where;
    }

    @Override
    public int paramsCount() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public String toString() {
        throw new UnsupportedOperationException("gap");
    }
}
