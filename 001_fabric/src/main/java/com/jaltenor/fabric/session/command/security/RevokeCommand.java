/*
 * Handles REVOKE of permissions from a role by checking that the revoke applies, then building the
 * query and the set of permissions the role keeps for one permission method.
 * checkIfGrantRevokeApplicable rejects the statement when the role has nothing to revoke for that
 * method or for a named resource. getExecuteQuery, getRevokeAllQuery and getExecuteAllQuery each
 * pair GRANT_REVOKE_QUERY for the role and method with the permissions that are left. postExecute
 * then drops the method from the role once no permissions remain for it in the database. Method
 * names that match a PermissionActions constant are turned into that constant's name before each
 * SecurityDao call.
 */
package com.jaltenor.fabric.session.command.security;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.exceptions.UserWarningException;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.parser.statement.security.Resource;
import com.jaltenor.fabric.parser.statement.security.Resources;
import com.jaltenor.fabric.session.FabricSession;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class RevokeCommand extends ManagePermissionCommand<CommandDefinition.REVOKE> {

    private static final Log log = Log.a(RevokeCommand.class);

    /**
     * REVOKE statements reuse the GRANT key names, so each GRANT key is looked up in the REVOKE
     * frame by its name; a GRANT key without a REVOKE constant of the same name makes valueOf
     * throw.
     */
    @Override
    protected <P> P param(StatementParamsFrame<CommandDefinition.REVOKE> spf, CommandDefinition.GRANT key) {
        return spf.object(CommandDefinition.REVOKE.valueOf(key.toString()));
    }

    @Override
    protected void checkIfGrantRevokeApplicable(FabricSession session, Resources resources, StatementParamsFrame<CommandDefinition.REVOKE> spf) {
        String roleName = param(spf, CommandDefinition.GRANT.SUBJECT);
        String methodName = getPermissionType(spf);
        String methodToUse = methodName;
        // A method name that matches a PermissionActions constant is replaced by that constant's
        // name, so SecurityDao is queried with the same spelling that method() and the query
        // builders use.
        if(PermissionActions.contains(methodName)) {
            methodToUse = PermissionActions.valueOf(methodName.toUpperCase()).toString();
        }

        Set<String> permissions = SecurityDao.getPermissionsForRole(roleName, methodToUse);
        // Nothing is granted for this role and method, so no resource can be revoked and the
        // statement stops with a user warning.
        if (permissions.isEmpty()) {
            String message = String.format("WARNING: No Permissions were found for Role '%s' and Method '%s'. Therefore REVOKE is not applicable. ", roleName, methodName);
            log.error(message);
            throw new UserWarningException(message);
        }

        validateCanRevoke(session,roleName, methodName);
        // A non-null resource passes if its exact text is granted, or if it names only an LU that
        // prefixes a granted permission, or if the whole statement is a revoke-all; otherwise the
        // statement fails on the first such resource.
        for (Resource resource : resources.getResources()) {
            if (resource != null && !permissions.contains(resource.toString())  && !isPermissionLuSpecific(resource, permissions) && !isRevokeAll(param(spf, CommandDefinition.GRANT.RESOURCES))) {
                String message = String.format("WARNING: No permission was granted on '%s'. Therefore REVOKE is not applicable. ", resource);
                log.error(message);
                throw new UserWarningException(message);
            }
        }
    }

    /**
     * Blocks a user from revoking, on a role they hold, the last EDIT_ROLE or ALL permission they
     * have. It returns early for any known action other than EDIT_ROLE and ALL, so unknown method
     * names are still checked.
     */
    private void validateCanRevoke(FabricSession session, String role, String method) {

        if(PermissionActions.contains(method.toUpperCase())) {
            PermissionActions pa = PermissionActions.valueOf(method.toUpperCase());
            if(pa != PermissionActions.EDIT_ROLE && pa != PermissionActions.ALL) {
                return;
            }
        }
        if(session.getUser().roles().contains(role)) {
            // Counts, over all of the user's roles, how many of EDIT_ROLE and ALL give a non-empty
            // set; a role holding both adds 2, so the user has roles {A, B}, A holding only
            // EDIT_ROLE, gives a count of 1.
            long count = session.getUser().roles().stream().mapToLong(r-> Stream.of(PermissionActions.EDIT_ROLE.toString(), PermissionActions.ALL.toString()).map(p->SecurityDao.getPermissionsForRole(r,p)).filter(m->!Util.isEmpty(m)).count()).sum();
            Set<String> permissions = SecurityDao.getPermissionsForRole(role,PermissionActions.EDIT_ROLE.toString(), PermissionActions.ALL.toString());
            // With a count of 1 and the target role holding EDIT_ROLE or ALL, that role is the
            // user's only source of the right, so the revoke is refused.
            if(!Util.isEmpty(permissions) && count == 1 ){
                throw new IllegalStateException("One can not revoke the permission that give it the permission to revoke permissions.");
            }
        }
    }

    @Override
    protected ManagePermissionCommand.QuerySetParam getExecuteQuery(StatementParamsFrame<CommandDefinition.REVOKE> spf) {
        if (isRevokeAll(param(spf, CommandDefinition.GRANT.RESOURCES))) {
            return getRevokeAllQuery(spf);
        }
        String role = param(spf, CommandDefinition.GRANT.SUBJECT);
        String permissionType = getPermissionType(spf);
        if(PermissionActions.contains(permissionType))
            permissionType = PermissionActions.valueOf(permissionType.toUpperCase()).toString();

        Set<String> toRemove = getEntityGroup();
        // Copied into a new HashSet so that removing the revoked entities leaves the set
        // SecurityDao returned untouched.
        Set<String> currentPermissions = new HashSet<>(SecurityDao.getPermissionsForRole(role, permissionType));

        toRemove.forEach(p -> currentPermissions.remove(p));

        String query = String.format(GRANT_REVOKE_QUERY, ClusterUtil.getAuthKeyspace(), role, permissionType);
        // The query is paired with the permissions the role keeps, not with the ones being
        // revoked.
        return new ManagePermissionCommand.QuerySetParam(query, currentPermissions);
    }

    private QuerySetParam getRevokeAllQuery(StatementParamsFrame<CommandDefinition.REVOKE> spf) {
        String role = param(spf, CommandDefinition.GRANT.SUBJECT);
        String method = getPermissionType(spf);
        if(PermissionActions.contains(method))
            method = PermissionActions.valueOf(getPermissionType(spf).toUpperCase()).toString();

        String query = String.format(GRANT_REVOKE_QUERY, ClusterUtil.getAuthKeyspace(), role, method);
        // A revoke-all keeps nothing, so the query is paired with an empty set.
        return new ManagePermissionCommand.QuerySetParam(query, Collections.emptySet());
    }

    /**
     * True only for exactly one resource whose LU is "*"; a null Resources or several resources
     * give false.
     */
    private boolean isRevokeAll(Resources resources) {
        if (resources != null && resources.getResources().size() == 1 && "*".equals(resources.getResources().get(0).getLu())) {
            return true;
        }
        return false;
    }

    @Override
    protected void postExecute(StatementParamsFrame<CommandDefinition.REVOKE> spf) {
        // Without resources there is nothing to clean up here.
        if (param(spf, CommandDefinition.GRANT.RESOURCES) == null) return;
        String m = method(spf);
        String roleName = param(spf, CommandDefinition.GRANT.SUBJECT);

        // The method is removed from the role only once the database shows no permissions left for
        // it.
        if(Util.isEmpty(SecurityDao.getRolePermissionsFromDb(roleName, m))) {
            SecurityDao.instance.removeMethodFromRole(roleName, m);
        }
    }

    private String method(StatementParamsFrame<CommandDefinition.REVOKE> spf) {
        String method = getPermissionType(spf);
        if(PermissionActions.contains(method))
            method = PermissionActions.valueOf(getPermissionType(spf).toUpperCase()).toString();
        return method;
    }

    @Override
    protected ManagePermissionCommand.QuerySetParam getExecuteAllQuery(StatementParamsFrame<CommandDefinition.REVOKE> spf) {
        String method = method(spf);
        Set<String> permissions = SecurityDao.getPermissionsForRole(param(spf, CommandDefinition.GRANT.SUBJECT), method);
        Set<String> allPermissions = new HashSet<>(permissions);
        // Returns null when the role has no permissions for this method.
        if (permissions == null || permissions.isEmpty()) return null;

        Resources resources = param(spf, CommandDefinition.GRANT.RESOURCES);
        // With resources given, only the first resource's LU is used: permissions are cut down to
        // those starting with that LU and a dot. For {A.x, A.y, B.z} and LU "A", the revoked set
        // becomes {A.x, A.y}.
        if (resources != null) {
            String lu = resources.getResources().get(0).getLu();
            Iterator<String> it = permissions.iterator();
            while (it.hasNext()) {
                String permission = it.next();
                if (!permission.startsWith(lu + ".")) {
                    it.remove();
                }
            }
        }
        // Whatever is left in permissions is revoked; with the example the role keeps {B.z}, and
        // without resources it keeps nothing.
        permissions.forEach(p -> allPermissions.remove(p));

        String query = String.format(GRANT_REVOKE_QUERY, ClusterUtil.getAuthKeyspace(), param(spf, CommandDefinition.GRANT.SUBJECT), method);
        return new ManagePermissionCommand.QuerySetParam(query, allPermissions);
    }

    /**
     * A resource with no id and no where clause stands for a whole LU, and matches when any
     * permission starts with that LU and a dot, so LU "A" matches "A.x" but not "AB.x".
     */
    private boolean isPermissionLuSpecific(Resource resource, Set<String> permissions) {

        if (StringUtils.isEmpty(resource.getId()) && resource.getWhere() == null) {

            for (String permission : permissions) {
                if (permission.startsWith(resource.getLu() + ".")) {
                    return true;
                }
            }
        }
        return false;
    }

}
