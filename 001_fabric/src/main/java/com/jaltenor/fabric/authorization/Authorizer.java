package com.jaltenor.fabric.authorization;

import com.jaltenor.fabric.authentication.AuthenticatedUser;

import java.util.Collection;

/**
 * Decides whether roles may perform any of a list of methods (actions in their stored form,
 * e.g. "%READ%", or web-service names) on an LU and instance.
 */
public interface Authorizer {

    /**
     * The authorizer backed by the roles and permissions in the system DB.
     */
    static Authorizer defaultAuthorizer() {
        return new RolesAuthorizer();
    }

    /**
     * True when any of the roles may perform any of the methods on the LU (null for any) and
     * instance.
     */
    boolean authorize(Collection<String> roles, String[] methods, String lu, String iid);

    /**
     * The same for the roles of a user.
     */
    boolean authorize(AuthenticatedUser user, String[] methods, String lu, String iid);

    /**
     * True when the user may perform any of the methods at all.
     */
    boolean authorize(AuthenticatedUser user, String[] methods);
}
