package com.jaltenor.fabric.parser.statement.select;

import com.jaltenor.fabric.parser.statement.Statement;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;

/**
 * A parsed SELECT statement. It is SQL, not a Fabric command, so it has no command definition.
 */
public abstract class Select implements Statement {

    /**
     * The body of the select; a {@link PlainSelect} for a simple SELECT ... FROM ... WHERE.
     */
    public Select getSelectBody() {
        return this;
    }

    @Override
    public Class<? extends CommandDefinition> commandDefinition() {
        return null;
    }
}
