/*
 * Shared driver for grant and revoke style commands. coordinate clears the per-thread entity
 * group, applies the change through SecurityDao, and then passes the original query and parameters
 * to distribute, while executeLocal only calls the DAO with an empty query. The apply step checks
 * that the role exists and takes either a resource path, when RESOURCES is given, or an update-all
 * or web-service path. Each path stores an entity set in a ThreadLocal and then asks the
 * subclass's getExecuteQuery for the update text and bound set. Subclasses supply parameter
 * lookup, query building and an applicability check, and postExecute is an optional hook.
 */
package com.jaltenor.fabric.session.command.security;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.lut.WebServiceManager;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.cdbms.ws.GraphitEndPointManager;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.parser.statement.security.Resource;
import com.jaltenor.fabric.parser.statement.security.Resources;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.security.PermissionVerifier;
import com.jaltenor.internalDb.daoInterface.BaseDao;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class ManagePermissionCommand<T extends CommandDefinition> extends AbstractSecurityCommand<T> {

    private static final Log log = Log.a(ManagePermissionCommand.class);

    /**
     * The three %s slots take the keyspace, the role and the method, and the ? takes the
     * permission set.
     */
    protected static final String GRANT_REVOKE_QUERY = BaseDao.Query.get("grantPermission", "update %s.permissions set permissions=? where role='%s' and method='%s'");


    /**
     * Pairs the update text with the set bound to its placeholder; executeCQL may rewrite the
     * query field in place.
     */
    public static class QuerySetParam {
        String query;
        Set<String> param;

        QuerySetParam(String q, Set<String> p) {
            query = q;
            param = p;
        }
    }

    /**
     * A DROP_ITEM value takes precedence, so DROP_ITEM TABLE gives DROP_TABLE; otherwise the
     * PERMISSION parameter is used.
     */
    String getPermissionType(StatementParamsFrame<T> spf) {
        String di = param(spf, CommandDefinition.GRANT.DROP_ITEM);
        if (di != null)
            return "DROP_" + di;
        return param(spf, CommandDefinition.GRANT.PERMISSION);
    }

    private static Set<String> entityGroupToSet(Resources resources) {
        Set<String> s = new HashSet<>();
        for (Resource res : resources.getResources()) {
            // Quotes in each resource's text are doubled, so O'Brien becomes O''Brien.
            s.add(res.toString().replaceAll("'", "''"));
        }
        return s;
    }

    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<T> statementParams) {
        // Only an empty query with a null set and a false flag reaches the DAO here; the real
        // update is made in coordinate.
        SecurityDao.instance.executeGrantRevoke("", null, false);
        return FabricResult.ZERO_ROWS_AFFECTED;
    }


    @Override
    protected FabricResult coordinate(FabricSession session, StatementParams<T> statementParams) throws Exception {
        // Reset thread local entity group
        entityGroup.remove();

        // The local update runs first, so if it throws, distribute is never called.
        executeCQL(session, statementParams);

        // distribute receives the original statement text and prepared parameters, not the
        // computed update.
        distribute(session, statementParams.query(), statementParams.preparedParams());

        return FabricResult.ONE_ROW_AFFECTED;
    }

    private void executeCQL(FabricSession session, StatementParams<T> statementParams) {
        QuerySetParam qs = null;
        StatementParamsFrame<T> spf = statementParams.first();

        String roleName = param(spf, CommandDefinition.GRANT.SUBJECT);
        // The subject role must exist before any resource or permission is examined.
        if (!SecurityDao.instance.checkIfRoleExists(roleName)) {
            throw new IllegalArgumentException(String.format("Role '%s' doesn't exist", roleName));
        }

        // A RESOURCES clause selects the per-resource path; without one, the subclass's update-all
        // query is used, and if it is null the permission must name a web service.
        if (param(spf, CommandDefinition.GRANT.RESOURCES) != null) {
            qs = handleGrantRevokeOnResourceCommand(spf, session);
        } else {
            qs = getExecuteAllQuery(spf);
            if (qs == null)
                qs = handleGrantRevokeWSCommand(spf);
        }

        qs.query = qs.query.replace("'K%'", "''K%''");
        SecurityDao.instance.executeGrantRevoke(qs.query, qs.param, true);

        // postExecute runs only after the main update returns without throwing.
        postExecute(spf);
    }

    protected abstract <P> P param(StatementParamsFrame<T> spf, CommandDefinition.GRANT key);

    private QuerySetParam handleGrantRevokeWSCommand(StatementParamsFrame<T> spf) {
        String permission = param(spf, CommandDefinition.GRANT.PERMISSION);
        // Without resources, a permission that is not a web service is rejected, and for one that
        // is, the entity group becomes the single INVOKE entry.
        if (!isWS(permission))
            throw new IllegalArgumentException(String.format("'%s' is not a Web Service.", permission));
        setEntityGroup(InternalDbResult.Utils.set("INVOKE"));
        return getExecuteQuery(spf);
    }

    private boolean isWS(String perm) {
        // Web service names must match exactly, endpoints are checked by GraphitEndPointManager,
        // and ALL_WS or QUERY_WS match in any case.
        return WebServiceManager.streamAll().map(WebServiceManager.InvocationContext::name).anyMatch(n -> n.equals(perm))
                || GraphitEndPointManager.instance().isEndPoint(perm)
                || "ALL_WS".equalsIgnoreCase(perm) || "QUERY_WS".equalsIgnoreCase(perm);
    }

    private QuerySetParam handleGrantRevokeOnResourceCommand(StatementParamsFrame<T> spf, FabricSession session
    ) {

        Resources resources = param(spf, CommandDefinition.GRANT.RESOURCES);

        for (Resource res : resources.getResources()) {
            if ("*".equals(res.getLu()) && "".equals(res.getId())) {
                break;
            }
        }

        // Resources on the * LU, and the DEPLOY permission, skip the LU lookup; for the rest, the
        // looked-up type is discarded, so the call serves as the existence check.
        for (Resource resource : resources.getResources()) {
            if ("*".equals(resource.getLu())) continue;
            PermissionActions actions = PermissionActions.fromString(((String)param(spf, CommandDefinition.GRANT.PERMISSION)).toUpperCase());
            if(PermissionActions.DEPLOY == actions) continue;

            //check if exists
            LUTypeFactoryImpl.getInstance().getTypeByName(resource.getLu());
        }

        // First resource is used to validate the permission type
        Resource r = resources.getResources().get(0);

        // Every resource is checked for the caller's EDIT_ROLE permission.
        for (Resource res : resources.getResources()) {
            // The caller must hold EDIT_ROLE on every resource's LU and id, beyond the
            // command-level EDIT_ROLE in requiredPermissions.
            PermissionVerifier.verifyUserPermissions(session, PermissionActions.EDIT_ROLE, res.getLu(), res.getId());
        }


        // The operation passes if validateCommand accepts it for the first resource or it names a
        // web service; otherwise the error lists PermissionActions.actions.
        if (!validateCommand(getPermissionType(spf), r.getLu(), r.getId())
                && !isWS(getPermissionType(spf))) {
            throw new IllegalArgumentException(
                    String.format("%s is invalid operation. Operation can be one of : %s or web service name",
                            getPermissionType(spf), StringUtils.join(PermissionActions.actions, ",")));
        }

        // This subclass hook runs after all validation and before any update; GrantCommand's does
        // nothing.
        checkIfGrantRevokeApplicable(session, resources, spf);

        for (Resource resource : resources.getResources()) {
            // Resources with a WHERE clause take no part in the update-all step.
            if (resource.getWhere() != null) continue;

            // A resource with neither LU nor id is logged and skipped rather than failing the
            // command.
            if (StringUtils.isEmpty(resource.getId()) && StringUtils.isEmpty(resource.getLu())) {
                log.error("Can't process empty permission range");
                continue;
            }

            // An empty id triggers the subclass's update-all query, if one exists, and it runs
            // right away, before the main update.
            if (StringUtils.isEmpty(resource.getId())) {
                QuerySetParam q = getExecuteAllQuery(spf);
                if (q != null) {
                    log.info("Update all query : {}", q);
                    SecurityDao.instance.executeGrantRevoke(q.query, q.param, true);
                }
            }
        }

        // The entity group must be stored before getExecuteQuery, which reads it.
        setEntityGroup(entityGroupToSet(resources));
        return getExecuteQuery(spf);
    }

    protected abstract void checkIfGrantRevokeApplicable(FabricSession session, Resources resources,
                                                         StatementParamsFrame<T> spf);

    protected abstract QuerySetParam getExecuteAllQuery(StatementParamsFrame<T> spf);

    protected abstract QuerySetParam getExecuteQuery(StatementParamsFrame<T> spf);

    protected void postExecute(StatementParamsFrame<T> spf) {
    }

    /**
     * Kept per thread so that concurrent commands don't share groups; coordinate clears it at the
     * start of each run, but it is not cleared afterwards.
     */
    private final static ThreadLocal<Set<String>> entityGroup = new ThreadLocal<>();

    Set<String> getEntityGroup() {
        return entityGroup.get();
    }

    void setEntityGroup(Set<String> eg) {
        entityGroup.set(eg);
    }

    /**
     * This is the command-level check; the resource-level EDIT_ROLE checks happen in
     * handleGrantRevokeOnResourceCommand.
     */
    @Override
    public Set<PermissionActions> requiredPermissions() { return EnumSet.of(PermissionActions.EDIT_ROLE); }
}
