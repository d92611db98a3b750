/*
 * Base for commands that can run on this node alone or be coordinated across the cluster.
 * doExecute checks permissions first, then follows the session's LOCAL option: when it is set, the
 * command is counted and executeLocal runs; otherwise coordinate runs. Subclasses implement both
 * paths and may use the distribute helpers to send a clause to nodes. Each helper opens its own
 * NodesDistributor and closes it before returning the result.
 */
package com.jaltenor.fabric.session.command.core;

import com.jaltenor.cdbms.NodeDistributorParams;
import com.jaltenor.cdbms.NodesDistributionResult;
import com.jaltenor.cdbms.NodesDistributor;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.ParserPreparedStatement;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.sql.FabricResultSetMetaData;

import java.lang.reflect.Type;
import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.function.Consumer;

public abstract class FabricDistributedCommand<T extends CommandDefinition> extends FabricCommand.BoundedFabricCommand<T> {

    @Override
    protected final FabricResult doExecute(FabricSession session, StatementParams<T> parameters, Consumer<String> incrementCommand) throws Exception {
        // This runs before either path, so unlike a plain BoundedFabricCommand, both local and
        // coordinated runs are checked against requiredPermissions().
        verifyPermission(session);
        boolean isLocal = session.scope().bool(Options.LOCAL.name());
        if (isLocal) {
            // Only the local path hits the success counter here; coordinated runs are not counted
            // by this method.
            incrementCommand.accept(getCommandName());
            return executeLocal(session, parameters);
        }

        return coordinate(session, parameters);
    }

    /**
     * The distributor is created with NodeDistributorParams(true) and closed by try-with-resources
     * once execute returns. throwException is passed through, and its effect is decided by
     * NodesDistributor.
     */
    protected NodesDistributionResult distribute(FabricSession session, String clause, List<Object> params, boolean throwException) {
        try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(true))) {
            return distributor.execute(clause, params, throwException);
        }
    }

    /**
     * Same as the four-argument form with throwException set to true.
     */
    protected NodesDistributionResult distribute(FabricSession session, String clause, List<Object> params) {
        return distribute(session, clause, params, true);
    }

    protected NodesDistributionResult distribute(FabricSession session, String clause) {
        try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(true))) {
            return distributor.execute(clause);
        }
    }

    protected NodesDistributionResult distribute(FabricSession session, String clause, String affinity) {
        try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(true))) {
            return distributor.execute(clause, affinity);
        }
    }

    protected NodesDistributionResult distribute(FabricSession session, String clause, boolean throwException) {
        try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(true))) {
            return distributor.execute(clause, throwException);
        }
    }

    protected abstract FabricResult executeLocal(FabricSession session, StatementParams<T> parameters) throws Exception;

    protected abstract FabricResult coordinate(FabricSession session, StatementParams<T> parameters) throws Exception;

    /**
     * Returns metadata with zero columns instead of throwing, so metadata requests at prepare time
     * succeed even though they describe no result columns.
     */
    @Override
    public ResultSetMetaData resultMetadata(ParserPreparedStatement<T> statement) {
        return new FabricResultSetMetaData(new String[0], new Type[0]);
    }
}
