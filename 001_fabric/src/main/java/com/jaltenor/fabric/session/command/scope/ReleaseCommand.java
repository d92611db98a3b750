/*
 * Detaches LUs from the session: either the listed ones or, when the statement carries a single
 * empty frame, every attached LU. Listed names are checked first, so naming an LU that is not
 * attached fails before anything is detached. Any targeted LU that takes part in the current
 * transaction blocks the whole command. The result reports as affected rows either the number of
 * LUs attached before a detach-all or the number of listed entries.
 */
package com.jaltenor.fabric.session.command.scope;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.common.FabricSessionException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ReleaseCommand extends SimpleFabricCommand<CommandDefinition.RELEASE> {

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.RELEASE> statementParams) throws SQLException {
        List<StatementParamsFrame<CommandDefinition.RELEASE>> list = statementParams.params();
        validate(session, list);

        // A single frame with no fields stands for a release with no LU list. An empty list does
        // not match; it falls through to the per-LU path, detaches nothing and reports 0 rows.
        if (isEmpty(list)) { // == DETACH ALL
            if (!session.transaction().lusInTrx().isEmpty())
                throw new UnsupportedOperationException("detach All can't be executed inside a transaction");
            // The count is read before detachAll, so it reflects what was attached when the
            // command ran.
            int size = session.attached().size();
            session.detachAll();
            return FabricResult.rowsAffected(size);
        }
        // Every listed LUT is checked against the transaction before any detach. A conflict
        // therefore rejects the command without a partial release.
        String schema = list.stream()
                .map(p -> p.string(CommandDefinition.RELEASE.LUT))
                .filter(lu -> session.transaction().lusInTrx().contains(lu))
                .findFirst().orElse(null);
        if (schema != null)
            throw new UnsupportedOperationException(String.format("'%s' can't be detached while in transaction", schema));

        list.stream()
                .map(p -> p.string(CommandDefinition.RELEASE.LUT))
                .forEach(session::detach);
        return FabricResult.rowsAffected(list.size());
    }

    private boolean isEmpty(List<StatementParamsFrame<CommandDefinition.RELEASE>> list) {
        // True only for exactly one frame that holds no parameters.
        return list.size() == 1 && list.get(0).size() == 0;
    }

    private void validate(FabricSession session, List<StatementParamsFrame<CommandDefinition.RELEASE>> list) {
        // Null LUT values are skipped here. Only the first listed name that is not attached is
        // reported.
        list.stream()
                .map(p -> p.string(CommandDefinition.RELEASE.LUT))
                .filter(Objects::nonNull)
                .filter(lut -> !session.attached().containsKey(lut))
                .findFirst()
                .ifPresent(lut -> {
                    throw new FabricSessionException(String.format("invalid input lut %s isn't attached.", lut));
                });
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }
}
