/*
 * Runs a command whose result is a fixed table: the constructor fixes the column names and types,
 * and doExecute records the command name, checks permission, then calls boundExecute. By default
 * boundExecute wraps the rows from simpleExecute in a result that uses those same columns and
 * types. resultMetadata reports the same columns and types without running the command.
 */
package com.jaltenor.fabric.session.command.core;

import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.ParserPreparedStatement;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.sql.FabricResultSetMetaData;

import java.lang.reflect.Type;
import java.sql.ResultSetMetaData;
import java.util.Collections;
import java.util.function.Consumer;

import javax.validation.constraints.NotNull;

public abstract class SimpleFabricCommand<T extends CommandDefinition> extends FabricCommand.BoundedFabricCommand<T> {
    protected final String[] columns;
    protected final Type[] types;


    public SimpleFabricCommand(String[] columns, Type[] types) {
        // Columns and types are paired by index, so a length mismatch fails when the command is
        // built rather than later, when the result is assembled.
        if (columns.length != types.length) {
            throw new IllegalArgumentException("Cols/Types count mismatch");
        }
        this.columns = columns;
        this.types = types;
    }

    public SimpleFabricCommand() {
        this(new String[]{}, new Type[]{});
    }

    public SimpleFabricCommand(String column, Type type) {
        this(new String[]{column}, new Type[]{type});
    }

    @Override
    protected final FabricResult doExecute(FabricSession session, StatementParams<T> params, Consumer<String> metrics) throws Exception {
        // The metric is recorded before the permission check, so attempts that are refused are
        // still counted.
        metrics.accept(getCommandName());
        verifyPermission(session);
        return boundExecute(session, params);
    }

    /**
     * Subclasses override this when they need a result shape other than the declared columns;
     * otherwise the rows come from simpleExecute.
     */
    protected FabricResult boundExecute(FabricSession session, StatementParams<T> statementParams) throws Exception {
        Iterable<Object[]> list = simpleExecute(session, statementParams);
        return FabricResult.simple(columns, types, list);
    }

    @NotNull
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<T> statementParams) throws Exception {
        return Collections.emptyList();
    }

    @Override
    public ResultSetMetaData resultMetadata(ParserPreparedStatement<T> statement) {
        return new FabricResultSetMetaData(columns, types);
    }
}
