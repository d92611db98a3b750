package com.jaltenor.fabric.authorization;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.common.Util;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

/**
 * The authorizer over the permissions table: a role may perform a method when the resources
 * granted to it for that method cover the LU and instance. A resource is "*" (everything), "LU"
 * (every instance of the LU), "LU.iid" (one instance) or one of these followed by " WHERE
 * condition" (the condition is checked where the data is read). Web-service methods (names not
 * in '%' signs) are granted whole.
 */
class RolesAuthorizer implements Authorizer {

    @Override
    public boolean authorize(Collection<String> roles, String[] methods, String lu, String iid) {
        if (Util.isEmpty(roles) || methods == null) return false;
        for (String role : roles) {
            for (String method : methods) {
                Set<String> resources = SecurityDao.getPermissionsForRole(role, method);
                boolean action = method.startsWith("%") && method.endsWith("%");
                if (!action && !resources.isEmpty()) return true;
                for (String resource : resources) {
                    if (covers(resource, lu, iid)) return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean authorize(AuthenticatedUser user, String[] methods, String lu, String iid) {
        return user != null && authorize(user.roles(), methods, lu, iid);
    }

    @Override
    public boolean authorize(AuthenticatedUser user, String[] methods) {
        return authorize(user, methods, null, null);
    }

    /**
     * True when the granted resource covers the LU (null: any LU; "*": only a grant on "*") and
     * the instance (null, "" or "*": any instance).
     */
    static boolean covers(String resource, String lu, String iid) {
        if ("*".equals(resource) || lu == null) return true;
        if ("*".equals(lu)) return false;
        int where = resource.toUpperCase(Locale.ROOT).indexOf(" WHERE ");
        String target = where >= 0 ? resource.substring(0, where).trim() : resource.trim();
        int dot = target.indexOf('.');
        String grantedLu = dot >= 0 ? target.substring(0, dot) : target;
        String grantedIid = dot >= 0 ? target.substring(dot + 1) : "";
        if (!grantedLu.equalsIgnoreCase(lu)) return false;
        return grantedIid.isEmpty() || Util.isEmpty(iid) || "*".equals(iid) || grantedIid.equals(iid);
    }
}
