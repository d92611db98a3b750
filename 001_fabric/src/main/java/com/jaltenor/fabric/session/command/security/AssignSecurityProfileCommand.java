/*
 * Attaches a security profile to a role across the cluster and needs ASSIGN_SECURITY_PROFILE. The
 * coordinator validates the request, stores the pair and then distributes the original query.
 * executeLocal stores the pair with isCoordinator false and skips validation.
 */
package com.jaltenor.fabric.session.command.security;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.securityProfiles.SecurityProfilesHolder;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class AssignSecurityProfileCommand extends AbstractSecurityCommand<CommandDefinition.ASSIGN_SECURITY_PROFILE> {

    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<CommandDefinition.ASSIGN_SECURITY_PROFILE> statementParams) {
        process(statementParams, false);
        return FabricResult.ZERO_ROWS_AFFECTED;
    }

    @Override
    protected FabricResult coordinate(FabricSession session, StatementParams<CommandDefinition.ASSIGN_SECURITY_PROFILE> statementParams) {
        process(statementParams, true);
        distribute(session, statementParams.query(), statementParams.preparedParams());
        return FabricResult.ONE_ROW_AFFECTED;
    }

    private void process(StatementParams<CommandDefinition.ASSIGN_SECURITY_PROFILE> statementParams, boolean isCoordinator) {
        String roleName = statementParams.first().string(CommandDefinition.ASSIGN_SECURITY_PROFILE.ROLE_NAME);
        String secProfile = statementParams.first().string(CommandDefinition.ASSIGN_SECURITY_PROFILE.NAME);

        // Only the coordinator validates: the role must exist, a profile with that name must be
        // loaded in SecurityProfilesHolder, and the role must not already carry it. Because
        // process runs before distribute, a failed check stops the command before any other node
        // sees it.
        if (isCoordinator) {
            if (!SecurityDao.instance.checkIfRoleExists(roleName)) {
                throw new IllegalArgumentException(String.format("Role '%s' doesn't exist", roleName));
            }

            // Profile names are compared without regard to case, so sales matches a loaded profile
            // named Sales.
            if (!SecurityProfilesHolder.instance().getSecurityProfiles().stream()
                    .filter(sp -> sp.getName().equalsIgnoreCase(secProfile)).findAny().isPresent()) {
                throw new IllegalArgumentException(String.format("Security profile '%s' does not exists", secProfile));
            }

            // The duplicate check also ignores case: with Sales already on the role, assigning
            // SALES throws.
            if (SecurityDao.getSecurityProfilesForRole(roleName).stream().anyMatch(p -> p.equalsIgnoreCase(secProfile))) {
                throw new IllegalArgumentException(String.format("Security profile '%s' already assigned to role '%s'", secProfile, roleName));
            }
        }

        // The profile goes to the DAO as a one-element set.
        Set<String> sp = new HashSet<>();
        sp.add(secProfile);

        SecurityDao.instance.addSecurityProfileForRole(roleName, sp, isCoordinator);
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return EnumSet.of(PermissionActions.ASSIGN_SECURITY_PROFILE);
    }
}
