package com.jaltenor.fabric.authorization;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.lut.LudbColumn;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.metadata.SchemaDDL;
import com.jaltenor.fabric.session.Fabric;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

/**
 * The authorizer over the permissions table: a role may perform a method when the resources
 * granted to it for that method cover the LU and instance. A resource is "*" (everything), "LU"
 * (every instance of the LU), "LU.iid" (one instance) or one of these followed by " WHERE
 * condition" (of the instances named, those whose id, as the LU's instance-id column, meets the
 * condition; see {@link #holds}). Web-service methods (names not in '%' signs) are granted whole.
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
     * the instance (null, "" or "*": any instance, whatever the condition).
     */
    static boolean covers(String resource, String lu, String iid) {
        if ("*".equals(resource) || lu == null) return true;
        if ("*".equals(lu)) return false;
        int where = resource.toUpperCase(Locale.ROOT).indexOf(" WHERE ");
        String target = where >= 0 ? resource.substring(0, where).trim() : resource.trim();
        int dot = target.indexOf('.');
        String grantedLu = dot >= 0 ? target.substring(0, dot) : target;
        String grantedIid = dot >= 0 ? target.substring(dot + 1) : "";
        if (!"*".equals(grantedLu) && !grantedLu.equalsIgnoreCase(lu)) return false;
        boolean anyInstance = Util.isEmpty(iid) || "*".equals(iid);
        return (grantedIid.isEmpty() || anyInstance || grantedIid.equals(iid))
                && (where < 0 || anyInstance || holds(resource.substring(where + 7), lu, iid));
    }

    /**
     * Whether the condition holds for the instance: on SQLite, {@code SELECT 1 FROM (SELECT ? AS
     * <instance-id column>) WHERE <condition>} with the id bound (as a number when the column is an
     * integer). A condition that can't be evaluated (unknown LU, bad SQL) holds for no instance.
     */
    private static boolean holds(String condition, String lu, String iid) {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            LudbColumn column = Fabric.tryGetTypeByName(lu).orElseThrow().ludbEntityIDColumnObject;
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM (SELECT ? AS " + SchemaDDL.quote(column.name) + ") WHERE " + condition)) {
                ps.setObject(1, Util.def(column.columnType, "").contains("INT") && iid.matches("-?\\d+") ? (Object) Long.valueOf(iid) : iid);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (Exception e) {
            return false;
        }
    }
}
