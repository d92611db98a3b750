/*
 * Removes one security profile from a role. Only the coordinator checks that the role exists; it
 * then removes the profile with isCoordinator set and distributes the same query and parameters to
 * the cluster, while executeLocal only performs the removal with isCoordinator false.
 * REVOKE_SECURITY_PROFILE is required to run it.
 */
package com.jaltenor.fabric.session.command.security;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class RevokeSecurityProfileCommand extends AbstractSecurityCommand<CommandDefinition.REVOKE_SECURITY_PROFILE>  {

    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<CommandDefinition.REVOKE_SECURITY_PROFILE> statementParams) {
        process(statementParams, false);
        return FabricResult.ZERO_ROWS_AFFECTED;
    }

    @Override
    protected FabricResult coordinate(FabricSession session, StatementParams<CommandDefinition.REVOKE_SECURITY_PROFILE> statementParams) {
        String roleName = statementParams.first().string(CommandDefinition.REVOKE_SECURITY_PROFILE.ROLE_NAME);
        // The existence check runs before any change, so an unknown role stops the statement
        // before it is distributed.
        if(!SecurityDao.instance.checkIfRoleExists(roleName)) {
            throw new IllegalArgumentException(String.format("Role '%s' doesn't exist",roleName));
        }
        process(statementParams, true);
        distribute(session, statementParams.query(), statementParams.preparedParams());
        return FabricResult.ONE_ROW_AFFECTED;
    }

    /**
     * Shared by local and coordinator runs; isCoordinator is passed on to SecurityDao unchanged.
     */
    private void process(StatementParams<CommandDefinition.REVOKE_SECURITY_PROFILE> statementParams, boolean isCoordinator) {
        String roleName = statementParams.first().string(CommandDefinition.REVOKE_SECURITY_PROFILE.ROLE_NAME);
        String secProfile = statementParams.first().string(CommandDefinition.REVOKE_SECURITY_PROFILE.NAME);
        // The DAO takes a set of profile names, so the single name from the statement is wrapped
        // in one.
        Set<String> sp = new HashSet<>();
        sp.add(secProfile);
        SecurityDao.instance.removeSecurityProfileFromRole(roleName, sp, isCoordinator);
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return EnumSet.of(PermissionActions.REVOKE_SECURITY_PROFILE);
    }
}
