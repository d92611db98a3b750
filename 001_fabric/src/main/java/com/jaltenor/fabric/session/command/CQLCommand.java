/*
 * Runs the statement text that follows its three-character leading keyword as a prepared query on
 * the internal database and returns the query result as a Fabric result, requiring READ
 * permission.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.CQL;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.internalDb.daoInterface.DaoInterface;
import com.jaltenor.internalDb.daoInterface.DaoPreparedStatement;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.util.EnumSet;
import java.util.Set;

public class CQLCommand extends SimpleFabricCommand<CQL> {
    @Override
    public FabricResult boundExecute(FabricSession session, StatementParams<CQL> statement) {
        // Trims the text, then drops exactly three characters. For example, "CQL select x" becomes
        // " select x", and the leading space is passed to prepare as it is.
        String query = statement.query().trim().substring(3);

        return Util.rte(() -> {
            DaoInterface dao = InternalDb.instance.daoInterfaceImpl();
            DaoPreparedStatement p = dao.prepare(query);
            // try-with-resources closes the internal result as soon as fromIoResult returns.
            try (InternalDbResult res = dao.executePrepared(p)) {
                return FabricResult.fromIoResult(res);
            }
        });
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        // Builds a new set on each call.
        return EnumSet.of(PermissionActions.READ);
    }


}
