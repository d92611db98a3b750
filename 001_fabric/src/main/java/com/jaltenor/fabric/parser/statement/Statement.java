package com.jaltenor.fabric.parser.statement;

import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;

/**
 * A statement produced by the parser: a Fabric command or a SQL statement.
 */
public interface Statement {

    /**
     * The definition of the Fabric command this statement runs; null for a statement that is not a
     * Fabric command.
     */
    Class<? extends CommandDefinition> commandDefinition();

    /**
     * The number of '?' placeholders in the statement.
     */
    int paramsCount();
}
