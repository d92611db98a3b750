/*
 * Revokes one role from either a token or a user, picked by the statement's TYPE value.
 * executeLocal and coordinate share process; only the coordinator passes isCoordinator as true to
 * SecurityDao and then distributes the same query and parameters to the rest of the cluster. For
 * users, validateCanRevoke first stops a user from removing from themselves the only role that
 * lets them revoke roles.
 */
package com.jaltenor.fabric.session.command.security;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class RevokeRoleCommand extends AbstractSecurityCommand<CommandDefinition.REVOKE_ROLE> {

    /**
     * Accepted TYPE values; the statement's text is upper-cased before it is parsed into this
     * enum.
     */
    private enum ResourceType {TOKEN, USER}

    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<CommandDefinition.REVOKE_ROLE> statementParams) {
        process(session, statementParams, false);
        return FabricResult.ZERO_ROWS_AFFECTED;
    }

    @Override
    protected FabricResult coordinate(FabricSession session, StatementParams<CommandDefinition.REVOKE_ROLE> statementParams) {
        process(session, statementParams, true);
        distribute(session, statementParams.query(), statementParams.preparedParams());

        // Reports one row on the coordinator, while local runs report zero.
        return FabricResult.ONE_ROW_AFFECTED;
    }

    private void process(FabricSession session, StatementParams<CommandDefinition.REVOKE_ROLE> statementParams, boolean isCoordinator) {
        String resName = statementParams.first().string(CommandDefinition.REVOKE_ROLE.RES);
        // The DAO takes a set of roles, so the single role named in the statement is wrapped in
        // one.
        final Set<String> roles = new HashSet<>();

        String role = statementParams.first().string(CommandDefinition.REVOKE_ROLE.ROLE);

        roles.add(role);

        String type = statementParams.first().string(CommandDefinition.REVOKE_ROLE.TYPE);

        switch (Util.parseEnum(ResourceType.class, type.toUpperCase())) {
            case TOKEN:
               // The token must already exist; otherwise the revoke fails before anything is
               // removed.
               if(!SecurityDao.instance.checkIfTokenExists(resName)) {
                    throw new IllegalArgumentException(String.format("Token '%s' doesn't exist", resName));
                }
                SecurityDao.instance.removeRoleFromToken(resName, roles, isCoordinator);

                break;
            case USER:
                // A missing user fails before the self-revoke check and before any change.
                if(SecurityDao.instance.getUser(resName) == null) {
                    throw new IllegalArgumentException(String.format("User '%s' doesn't exist", resName));
                }
                validateCanRevoke(session, role, resName);
                SecurityDao.instance.removeRoleFromUser(resName, roles, isCoordinator);

                break;
            default:
                throw new IllegalArgumentException("Revoke role from unknown resource: " + type);
        }
    }

    /**
     * Applies only when the user named in the statement is the session's own user and holds the
     * role. If that role grants REVOKE_ROLE or ALL, the user's roles that grant either are
     * counted; with roles {admin, viewer} and only admin granting it, the count is 1 and revoking
     * admin is refused.
     */
    private void validateCanRevoke(FabricSession session, String role, String resName) {
        AuthenticatedUser user = session.getUser();
        if(user.name().equalsIgnoreCase(resName) && user.roles().contains(role)) {
            if(!Util.isEmpty(SecurityDao.getPermissionsForRole(role,PermissionActions.REVOKE_ROLE.toString(), PermissionActions.ALL.toString()))) {
                long count = user.roles().stream().map(r ->
                    SecurityDao.getPermissionsForRole(r, PermissionActions.REVOKE_ROLE.toString(), PermissionActions.ALL.toString())).filter(m -> !Util.isEmpty(m)).count();
                if(count == 1 ) {
                    throw new IllegalStateException("One can not revoke the role that give it the permission to revoke roles.");
                }

            }
        }
    }

    /**
     * The caller must hold REVOKE_ROLE to run this command.
     */
    @Override
    public Set<PermissionActions> requiredPermissions() {
        return EnumSet.of(PermissionActions.REVOKE_ROLE);
    }
}
