package com.jaltenor.cdbms.dao;

import com.jaltenor.fabric.authentication.ApikeyInfo;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * System DB access to the security tables: users, roles, tokens, API keys, permissions per role
 * and method, and the security profiles of roles. Methods taking {@code isCoordinator} write to
 * the system DB when it is true and only refresh this node's cache when it is false.
 */
public class SecurityDao {
    public static SecurityDao instance = new SecurityDao();

    /**
     * The token of the server's internal user.
     */
    public String internalToken() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The hashed secret of the server's internal user.
     */
    public String internalSecretHashed() {
        throw new UnsupportedOperationException("gap");
    }

    // ---- roles

    public List<String> getRoles() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean checkIfRoleExists(String role) {
        throw new UnsupportedOperationException("gap");
    }

    public void createRole(String role, String description) {
        throw new UnsupportedOperationException("gap");
    }

    public void deleteRole(String role, boolean isCoordinator) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * One row per role with the columns name, security_profiles (a set) and description.
     */
    public InternalDbResult getRolesData() {
        throw new UnsupportedOperationException("gap");
    }

    public void addSecurityProfileForRole(String role, Set<String> securityProfiles, boolean isCoordinator) {
        throw new UnsupportedOperationException("gap");
    }

    public void removeSecurityProfileFromRole(String role, Set<String> securityProfiles, boolean isCoordinator) {
        throw new UnsupportedOperationException("gap");
    }

    public static Set<String> getSecurityProfilesForRole(String role) {
        throw new UnsupportedOperationException("gap");
    }

    public static Set<String> getSecurityProfilesForRoles(Collection<String> roles) {
        throw new UnsupportedOperationException("gap");
    }

    // ---- users

    /**
     * The user's row, or null when there is no such user.
     */
    public InternalDbResult.InternalDbRow getUser(String user) {
        throw new UnsupportedOperationException("gap");
    }

    public void createUser(String user, String password, boolean superuser) {
        throw new UnsupportedOperationException("gap");
    }

    public void deleteUserCredentials(String user, boolean isCoordinator) {
        throw new UnsupportedOperationException("gap");
    }

    public void addRoleToUser(String user, Set<String> roles, boolean isCoordinator) {
        throw new UnsupportedOperationException("gap");
    }

    public void removeRoleFromUser(String user, Set<String> roles, boolean isCoordinator) {
        throw new UnsupportedOperationException("gap");
    }

    public static String getUsernameSecretkey(String user) {
        throw new UnsupportedOperationException("gap");
    }

    // ---- tokens and API keys

    public boolean checkIfTokenExists(String token) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Creates a token for the user and returns its secret key.
     */
    public String createToken(String token, String user, boolean secured) {
        throw new UnsupportedOperationException("gap");
    }

    public void deleteToken(String token, boolean isCoordinator) {
        throw new UnsupportedOperationException("gap");
    }

    public void addRoleToToken(String token, Set<String> roles, boolean isCoordinator) {
        throw new UnsupportedOperationException("gap");
    }

    public void removeRoleFromToken(String token, Set<String> roles, boolean isCoordinator) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * One row per token with the columns user, enc_tok (encrypted), is_secured and roles (a set).
     */
    public Iterable<InternalDbResult.InternalDbRow> credentials() {
        throw new UnsupportedOperationException("gap");
    }

    public static String getUserOfToken(String token) {
        throw new UnsupportedOperationException("gap");
    }

    public static Optional<ApikeyInfo> getApikeyInfo(String apikey) {
        throw new UnsupportedOperationException("gap");
    }

    // ---- permissions

    /**
     * The permissions the role holds on any of the methods, as a new mutable set.
     */
    public static Set<String> getPermissionsForRole(String role, String... methods) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The permissions stored for the role and method, read from the system DB.
     */
    public static Set<String> getRolePermissionsFromDb(String role, String method) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The permissions the user holds, through its roles, on the method.
     */
    public Set<String> permissions(String user, String method) {
        throw new UnsupportedOperationException("gap");
    }

    public void grantAdminPermissions(String user) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Runs a GRANT or REVOKE update with its bound set. On a node that is not the coordinator it
     * is called as ("", null, false) and only reloads the cached permissions.
     */
    public void executeGrantRevoke(String query, Set<String> boundSet, boolean isCoordinator) {
        throw new UnsupportedOperationException("gap");
    }

    public void removeMethodFromRole(String role, String method) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * One row per role and method with the columns role, method and permissions (a set).
     */
    public Iterable<InternalDbResult.InternalDbRow> rolesPermissions() {
        throw new UnsupportedOperationException("gap");
    }
}
