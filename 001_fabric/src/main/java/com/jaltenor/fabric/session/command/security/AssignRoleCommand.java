/*
 * Assigns an existing role to a token or a user across the cluster and needs ASSIGN_ROLE. On the
 * coordinator, coordinate checks that the role exists and that the caller holds ALL or the role
 * itself. It then applies the assignment and only afterwards distributes the original query and
 * parameters. executeLocal applies the same assignment with isCoordinator false and without those
 * checks.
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

public class AssignRoleCommand extends AbstractSecurityCommand<CommandDefinition.ASSIGN_ROLE> {
    /**
     * Resource types the RESOURCE_TYPE parameter may name, matched after upper-casing.
     */
    enum ResourceType {
        TOKEN,
        USER
    }

    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<CommandDefinition.ASSIGN_ROLE> statementParams) {
        // Local runs report zero rows affected, while the coordinator reports one.
        process(statementParams, false);
        return FabricResult.ZERO_ROWS_AFFECTED;
    }

    @Override
    protected FabricResult coordinate(FabricSession session, StatementParams<CommandDefinition.ASSIGN_ROLE> statementParams) {
        String roleName = statementParams.first().string(CommandDefinition.ASSIGN_ROLE.NAME);

        if (!SecurityDao.instance.checkIfRoleExists(roleName)) {
            throw new IllegalArgumentException(String.format("Role '%s' doesn't exist", roleName));
        }
        String verificationMessage = verify(session, roleName);
        if (verificationMessage != null) {
            throw new IllegalArgumentException(verificationMessage);
        }

        // Any failed check or missing resource throws here, before distribute, so other nodes
        // never receive a rejected assignment.
        process(statementParams, true);

        distribute(session, statementParams.query(), statementParams.preparedParams());
        return FabricResult.ONE_ROW_AFFECTED ;
    }

    private void process(StatementParams<CommandDefinition.ASSIGN_ROLE> statementParams, boolean isCoordinator) {
        String roleName = statementParams.first().string(CommandDefinition.ASSIGN_ROLE.NAME);
        String resName = statementParams.first().string(CommandDefinition.ASSIGN_ROLE.RESOURCE_NAME);
        String type = statementParams.first().string(CommandDefinition.ASSIGN_ROLE.RESOURCE_TYPE);

        ResourceType resourceType = Util.parseEnum(ResourceType.class, type.toUpperCase());

        if (resourceType == ResourceType.TOKEN) {
            // Token names are looked up exactly as given, with no case change.
            if (!SecurityDao.instance.checkIfTokenExists(resName)) {
                throw new IllegalArgumentException(String.format("Token '%s' doesn't exist", resName));
            }
            Set<String> roles = new HashSet<>();
            roles.add(roleName);

            SecurityDao.instance.addRoleToToken(resName, roles, isCoordinator);
        } else if (resourceType == ResourceType.USER) {
            // User names are lower-cased before lookup and assignment, so a resource name Bob is
            // checked and stored as bob.
            resName = resName.toLowerCase();
            if (SecurityDao.instance.getUser(resName) == null) {
                throw new IllegalArgumentException(String.format("User '%s' doesn't exist", resName));
            }
            Set<String> roles = new HashSet<>();
            roles.add(roleName);

            // The role goes to the DAO as a one-element set, with isCoordinator passed on
            // unchanged.
            SecurityDao.instance.addRoleToUser(resName, roles, isCoordinator);
        }
    }

    /**
     * Returns null when the caller may assign the role, otherwise the rejection message. Holders
     * of ALL may assign any role; others may assign only roles they already have.
     */
    private String verify(FabricSession session, String roleName){
        AuthenticatedUser user = session.getUser();

        if (!session.authorize(PermissionActions.ALL.toString()) && !session.getUser().roles().contains(roleName)) {
            return "User " + user.name() + " is not allowed to assign role " + roleName + " because user doesn't have this role.";
        }
        return null;
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return EnumSet.of(PermissionActions.ASSIGN_ROLE);
    }
}
