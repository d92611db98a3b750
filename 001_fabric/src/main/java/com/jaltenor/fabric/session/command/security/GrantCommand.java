/*
 * Builds the grant form of the permission update that ManagePermissionCommand executes. It
 * normalizes the permission name and formats the update for the role and permission in the auth
 * keyspace. The bound set is the role's current entities for that permission merged with the
 * thread-local entity group that the base class sets beforehand. Grant adds no applicability check
 * and no update-all step.
 */
package com.jaltenor.fabric.session.command.security;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.parser.statement.security.Resources;
import com.jaltenor.fabric.session.FabricSession;

import java.util.HashSet;
import java.util.Set;

public class GrantCommand extends ManagePermissionCommand<CommandDefinition.GRANT> {
    @Override
    protected QuerySetParam getExecuteQuery(StatementParamsFrame<CommandDefinition.GRANT> spf) {
        String permissionType = getPermissionType(spf);
        // Known action names are upper-cased to the enum's form, while other names, such as web
        // service names, are kept as given.
        if (PermissionActions.contains(permissionType))
            permissionType = PermissionActions.valueOf(permissionType.toUpperCase()).toString();

        String role = param(spf, CommandDefinition.GRANT.SUBJECT);

        String query = String.format(GRANT_REVOKE_QUERY, ClusterUtil.getAuthKeyspace(), quoteLiteral(role), quoteLiteral(permissionType));
        // The DAO's current entities are copied into a new set so that granted entries can be
        // added without touching the returned collection.
        Set<String> currentPermissions = new HashSet<String>(SecurityDao.getPermissionsForRole(role, permissionType));
        // The base class has already set this group, either to the INVOKE entry or to the quoted
        // resources, before it calls getExecuteQuery.
        Set<String> toAdd = getEntityGroup();
        toAdd.forEach(p -> {
            currentPermissions.add(p);
        });

        return new QuerySetParam(query, currentPermissions);
    }

    private static String quoteLiteral(String value) {
        // Single quotes are doubled so the values can sit inside the quoted literals of the
        // update, so that O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected QuerySetParam getExecuteAllQuery(StatementParamsFrame<CommandDefinition.GRANT> spf) {
        // Returning null sends the base class to the web-service path when no resources are given,
        // and it skips the per-resource update-all step.
        return null;
    }

    @Override
    protected <P> P param(StatementParamsFrame<CommandDefinition.GRANT> spf, CommandDefinition.GRANT key) {
        return spf.object(key);
    }

    @Override
    protected void checkIfGrantRevokeApplicable(FabricSession session, Resources resources
            ,StatementParamsFrame<CommandDefinition.GRANT> spf) {
        // Grant has no such validation
    }
}
