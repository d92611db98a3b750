package com.jaltenor.fabric.parser.statement.select;

import com.jaltenor.fabric.parser.statement.Statement;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;

/**
 * A parsed SELECT statement, wrapping JSqlParser's. It is SQL, not a Fabric command, so it has no
 * command definition.
 */
public class Select implements Statement {

    private final net.sf.jsqlparser.statement.select.Select select;
    private final int paramsCount;

    protected Select(net.sf.jsqlparser.statement.select.Select select, int paramsCount) {
        this.select = select;
        this.paramsCount = paramsCount;
    }

    /**
     * A {@link PlainSelect} for a simple SELECT ... FROM ... WHERE, a Select otherwise (set
     * operations, parenthesized selects, VALUES).
     */
    public static Select of(net.sf.jsqlparser.statement.select.Select select, int paramsCount) {
        return select instanceof net.sf.jsqlparser.statement.select.PlainSelect p ? new PlainSelect(p, paramsCount) : new Select(select, paramsCount);
    }

    /**
     * The body of the select; a {@link PlainSelect} for a simple SELECT ... FROM ... WHERE.
     */
    public Select getSelectBody() {
        return this;
    }

    /**
     * The JSqlParser statement behind this one.
     */
    public net.sf.jsqlparser.statement.select.Select jsql() {
        return select;
    }

    @Override
    public Class<? extends CommandDefinition> commandDefinition() {
        return null;
    }

    @Override
    public int paramsCount() {
        return paramsCount;
    }

    @Override
    public String toString() {
        return select.toString();
    }
}
