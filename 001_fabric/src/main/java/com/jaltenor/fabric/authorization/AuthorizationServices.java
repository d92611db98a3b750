package com.jaltenor.fabric.authorization;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.util.Arrays;

/**
 * Access to the server's authorizer. Set up once at start with {@link #init}.
 */
public class AuthorizationServices {

    private static volatile AuthorizationServices instance;

    private final Authorizer authorizer;

    private AuthorizationServices(Authorizer authorizer) {
        this.authorizer = authorizer;
    }

    public static void init(Authorizer authorizer) {
        instance = new AuthorizationServices(authorizer);
    }

    public static AuthorizationServices instance() {
        AuthorizationServices s = instance;
        if (s == null) throw new IllegalStateException("AuthorizationServices was not initialized");
        return s;
    }

    public Authorizer defaultAuth() {
        return authorizer;
    }

    /**
     * True when the named user, through the roles the system DB gives it, may perform any of the
     * methods (or ALL); false for an unknown user.
     */
    public boolean isAuthorized(String user, String[] methods) {
        InternalDbResult.InternalDbRow row = SecurityDao.instance.getUser(user);
        if (row == null || methods == null) return false;
        // ALL covers every method, as in the session's own checks.
        String[] all = Arrays.copyOf(methods, methods.length + 1);
        all[methods.length] = PermissionActions.ALL.toString();
        return authorizer.authorize(row.getSet("roles"), all, null, null);
    }
}
