package com.jaltenor.cdbms.dao;

import com.jaltenor.cdbms.FabricEncryption.FabricEncryption;
import com.jaltenor.fabric.authentication.ApikeyInfo;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.encryption.Hasher;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * System DB access to the security tables: users, roles, tokens, API keys, permissions per role
 * and method, and the security profiles of roles. Methods taking {@code isCoordinator} write to
 * the system DB when it is true and only refresh this node's cache when it is false.
 */
public class SecurityDao {
    public static SecurityDao instance = new SecurityDao();

    /**
     * The user name of the server's internal user, whose row in the credentials table holds the
     * internal token and the hashed internal secret.
     */
    public static final String INTERNAL_USER = "INTERNAL";

    /**
     * The role of superusers: ALL on every resource.
     */
    public static final String ADMIN_ROLE = "admin";

    private static final SecureRandom RANDOM = new SecureRandom();

    private volatile String internalToken;
    private volatile String internalSecretHashed;
    private volatile byte[] jwtKey;

    /**
     * The token of the server's internal user, created at first start.
     */
    public String internalToken() {
        if (internalToken == null) loadInternal();
        return internalToken;
    }

    /**
     * The hashed secret of the server's internal user, created at first start.
     */
    public String internalSecretHashed() {
        if (internalSecretHashed == null) loadInternal();
        return internalSecretHashed;
    }

    /**
     * Reads the internal user's row, creating it (a random token and secret) when there is none.
     */
    private synchronized void loadInternal() {
        String sql = "SELECT enc_tok, secret_key FROM " + t("credentials") + " WHERE user = ?";
        Optional<InternalDbResult.InternalDbRow> row = exec(sql, INTERNAL_USER).first();
        if (row.isEmpty()) {
            String token = randomText();
            exec("INSERT INTO " + t("credentials") + " (tok, enc_tok, user, is_secured, secret_key, roles) VALUES (?, ?, ?, 1, ?, '[]')",
                    tokenHash(token), FabricEncryption.encrypt(token), INTERNAL_USER, Hasher.strongest().hashToString(randomText()));
            row = exec(sql, INTERNAL_USER).first();
        }
        InternalDbResult.InternalDbRow r = row.orElseThrow(() -> new IllegalStateException("The internal user could not be created"));
        internalToken = FabricEncryption.decrypt(r.getString("enc_tok"));
        internalSecretHashed = r.getString("secret_key");
    }

    /**
     * The key that signs session tokens (JWT), created at first start and kept encrypted.
     */
    public byte[] jwtKey() {
        byte[] key = jwtKey;
        if (key == null) {
            synchronized (this) {
                exec("INSERT OR IGNORE INTO " + t("keys") + " (name, value) VALUES ('jwt', ?)", FabricEncryption.encrypt(randomText()));
                String value = exec("SELECT value FROM " + t("keys") + " WHERE name = 'jwt'").first()
                        .orElseThrow(() -> new IllegalStateException("The session token key could not be created")).getString("value");
                key = jwtKey = Base64.getUrlDecoder().decode(FabricEncryption.decrypt(value));
            }
        }
        return key;
    }

    // ---- roles

    public List<String> getRoles() {
        return exec("SELECT name FROM " + t("roles") + " ORDER BY name").stream().map(r -> r.getString("name")).toList();
    }

    public boolean checkIfRoleExists(String role) {
        return exec("SELECT 1 FROM " + t("roles") + " WHERE name = ?", role).first().isPresent();
    }

    public void createRole(String role, String description) {
        exec("INSERT INTO " + t("roles") + " (name, description, security_profiles) VALUES (?, ?, '[]')", role, description);
    }

    /**
     * Deletes the role with its permissions and takes it from every user and token.
     */
    public void deleteRole(String role, boolean isCoordinator) {
        if (!isCoordinator) return;
        exec("DELETE FROM " + t("permissions") + " WHERE role = ?", role);
        exec("DELETE FROM " + t("roles") + " WHERE name = ?", role);
        for (String table : List.of("users", "credentials")) {
            String key = table.equals("users") ? "name" : "tok";
            exec("SELECT " + key + ", roles FROM " + t(table)).stream()
                    .filter(r -> r.getSet("roles") != null && r.getSet("roles").contains(role))
                    .forEach(r -> updateSet(table, "roles", key, r.getString(key), r.getSet("roles"), Set.of(role), false));
        }
    }

    /**
     * One row per role with the columns name, security_profiles (a set) and description.
     */
    public InternalDbResult getRolesData() {
        return exec("SELECT name, security_profiles, description FROM " + t("roles") + " ORDER BY name");
    }

    public void addSecurityProfileForRole(String role, Set<String> securityProfiles, boolean isCoordinator) {
        if (!isCoordinator) return;
        updateSet("roles", "security_profiles", "name", role, getSecurityProfilesForRole(role), securityProfiles, true);
    }

    public void removeSecurityProfileFromRole(String role, Set<String> securityProfiles, boolean isCoordinator) {
        if (!isCoordinator) return;
        updateSet("roles", "security_profiles", "name", role, getSecurityProfilesForRole(role), securityProfiles, false);
    }

    public static Set<String> getSecurityProfilesForRole(String role) {
        return exec("SELECT security_profiles FROM " + t("roles") + " WHERE name = ?", role).first()
                .map(r -> r.getSet("security_profiles")).map(HashSet::new).orElseGet(HashSet::new);
    }

    public static Set<String> getSecurityProfilesForRoles(Collection<String> roles) {
        Set<String> profiles = new HashSet<>();
        if (roles != null) roles.forEach(role -> profiles.addAll(getSecurityProfilesForRole(role)));
        return profiles;
    }

    // ---- users

    /**
     * The user's row, or null when there is no such user.
     */
    public InternalDbResult.InternalDbRow getUser(String user) {
        if (user == null) return null;
        return exec("SELECT name, roles FROM " + t("users") + " WHERE name = ?", lower(user)).first().orElse(null);
    }

    public void createUser(String user, String password, boolean superuser) {
        // The password is kept by the authenticator; here the user only gets its (empty) roles.
        exec("INSERT INTO " + t("users") + " (name, roles) VALUES (?, '[]')", lower(user));
        if (superuser) grantAdminPermissions(user);
    }

    /**
     * Deletes the user's roles and the tokens tied to the user.
     */
    public void deleteUserCredentials(String user, boolean isCoordinator) {
        if (!isCoordinator) return;
        exec("DELETE FROM " + t("users") + " WHERE name = ?", lower(user));
        exec("DELETE FROM " + t("credentials") + " WHERE user = ? AND user <> ?", lower(user), INTERNAL_USER);
    }

    public void addRoleToUser(String user, Set<String> roles, boolean isCoordinator) {
        // Reads go to the system DB, so a node that is not the coordinator has nothing to refresh.
        if (!isCoordinator) return;
        InternalDbResult.InternalDbRow row = getUser(user);
        if (row == null) throw new IllegalArgumentException(String.format("User '%s' does not exist", user));
        Set<String> current = new LinkedHashSet<>(row.getSet("roles"));
        current.addAll(roles);
        exec("UPDATE " + t("users") + " SET roles = ? WHERE name = ?", Json.get().toJson(current), lower(user));
    }

    public void removeRoleFromUser(String user, Set<String> roles, boolean isCoordinator) {
        if (!isCoordinator) return;
        InternalDbResult.InternalDbRow row = getUser(user);
        if (row == null) throw new IllegalArgumentException(String.format("User '%s' does not exist", user));
        updateSet("users", "roles", "name", lower(user), row.getSet("roles"), roles, false);
    }

    /**
     * The secret key of the user's secured token, or null when the user has none.
     */
    public static String getUsernameSecretkey(String user) {
        if (user == null || INTERNAL_USER.equals(user)) return null;
        return exec("SELECT secret_key FROM " + t("credentials") + " WHERE user = ? AND is_secured = 1 AND secret_key IS NOT NULL", lower(user))
                .first().map(r -> FabricEncryption.decrypt(r.getString("secret_key"))).orElse(null);
    }

    // ---- tokens and API keys

    public boolean checkIfTokenExists(String token) {
        return token != null && exec("SELECT 1 FROM " + t("credentials") + " WHERE tok = ?", tokenHash(token)).first().isPresent();
    }

    /**
     * Creates a token for the user and returns its secret key: a user has one secret key, so a
     * secured token of a user that has one takes it.
     */
    public String createToken(String token, String user, boolean secured) {
        String secret = !secured ? null : Optional.ofNullable(user == null || user.isEmpty() ? null : getUsernameSecretkey(user))
                .orElseGet(SecurityDao::randomText);
        exec("INSERT INTO " + t("credentials") + " (tok, enc_tok, user, is_secured, secret_key, roles) VALUES (?, ?, ?, ?, ?, '[]')",
                tokenHash(token), FabricEncryption.encrypt(token), user == null ? "" : lower(user), secured ? 1 : 0,
                secret == null ? null : FabricEncryption.encrypt(secret));
        return secret;
    }

    public void deleteToken(String token, boolean isCoordinator) {
        if (!isCoordinator) return;
        exec("DELETE FROM " + t("credentials") + " WHERE tok = ? AND (user IS NULL OR user <> ?)", tokenHash(token), INTERNAL_USER);
    }

    public void addRoleToToken(String token, Set<String> roles, boolean isCoordinator) {
        if (!isCoordinator) return;
        updateSet("credentials", "roles", "tok", tokenHash(token), tokenRoles(token), roles, true);
    }

    public void removeRoleFromToken(String token, Set<String> roles, boolean isCoordinator) {
        if (!isCoordinator) return;
        updateSet("credentials", "roles", "tok", tokenHash(token), tokenRoles(token), roles, false);
    }

    private Set<String> tokenRoles(String token) {
        return exec("SELECT roles FROM " + t("credentials") + " WHERE tok = ?", tokenHash(token)).first()
                .map(r -> r.getSet("roles"))
                .orElseThrow(() -> new IllegalArgumentException(String.format("Token '%s' doesn't exist", token)));
    }

    /**
     * One row per token with the columns user, enc_tok (encrypted), is_secured and roles (a set).
     */
    public Iterable<InternalDbResult.InternalDbRow> credentials() {
        return exec("SELECT user, enc_tok, is_secured, roles FROM " + t("credentials") + " WHERE user IS NULL OR user <> ?", INTERNAL_USER)
                .stream().toList();
    }

    public static String getUserOfToken(String token) {
        if (token == null) return null;
        return exec("SELECT user FROM " + t("credentials") + " WHERE tok = ?", tokenHash(token)).first()
                .map(r -> r.getString("user")).orElse(null);
    }

    public static Optional<ApikeyInfo> getApikeyInfo(String apikey) {
        // The internal user's token is no API token.
        return exec("SELECT is_secured, roles FROM " + t("credentials") + " WHERE tok = ? AND (user IS NULL OR user <> ?)",
                tokenHash(apikey), INTERNAL_USER).first()
                .map(r -> new ApikeyInfo(apikey, r.getSet("roles"), r.getBoolean("is_secured")));
    }

    // ---- permissions

    /**
     * The permissions the role holds on any of the methods, as a new mutable set.
     */
    public static Set<String> getPermissionsForRole(String role, String... methods) {
        Set<String> permissions = new HashSet<>();
        if (methods.length == 0) return permissions;
        Object[] params = new Object[methods.length + 1];
        params[0] = role;
        System.arraycopy(methods, 0, params, 1, methods.length);
        String in = String.join(", ", Collections.nCopies(methods.length, "?"));
        exec("SELECT permissions FROM " + t("permissions") + " WHERE role = ? AND method IN (" + in + ")", params)
                .stream().forEach(r -> permissions.addAll(r.getSet("permissions")));
        return permissions;
    }

    /**
     * The permissions stored for the role and method, read from the system DB.
     */
    public static Set<String> getRolePermissionsFromDb(String role, String method) {
        return exec("SELECT permissions FROM " + t("permissions") + " WHERE role = ? AND method = ?", role, method).first()
                .map(r -> r.getSet("permissions")).map(HashSet::new).orElseGet(HashSet::new);
    }

    /**
     * The permissions the user holds, through its roles, on the method.
     */
    public Set<String> permissions(String user, String method) {
        InternalDbResult.InternalDbRow row = getUser(user);
        Set<String> permissions = new HashSet<>();
        if (row != null && row.getSet("roles") != null) {
            row.getSet("roles").forEach(role -> permissions.addAll(getPermissionsForRole(role, method)));
        }
        return permissions;
    }

    public void grantAdminPermissions(String user) {
        exec("INSERT OR IGNORE INTO " + t("roles") + " (name, description, security_profiles) VALUES (?, ?, '[]')",
                ADMIN_ROLE, "Superusers: ALL on every resource");
        String all = PermissionActions.ALL.toString();
        Set<String> resources = getPermissionsForRole(ADMIN_ROLE, all);
        if (resources.add("*")) {
            exec("INSERT OR REPLACE INTO " + t("permissions") + " (role, method, permissions) VALUES (?, ?, ?)",
                    ADMIN_ROLE, all, Json.get().toJson(resources));
        }
        addRoleToUser(user, Set.of(ADMIN_ROLE), true);
    }

    /**
     * Runs a GRANT or REVOKE update with its bound set. On a node that is not the coordinator it
     * is called as ("", null, false) and only reloads the cached permissions.
     */
    public void executeGrantRevoke(String query, Set<String> boundSet, boolean isCoordinator) {
        // Permissions are read from the system DB on each check: a node has no cache to reload.
        if (!isCoordinator) return;
        exec(query, Json.get().toJson(boundSet == null ? Set.of() : new TreeSet<>(boundSet)));
    }

    public void removeMethodFromRole(String role, String method) {
        exec("DELETE FROM " + t("permissions") + " WHERE role = ? AND method = ?", role, method);
    }

    /**
     * One row per role and method with the columns role, method and permissions (a set).
     */
    public Iterable<InternalDbResult.InternalDbRow> rolesPermissions() {
        return exec("SELECT role, method, permissions FROM " + t("permissions") + " ORDER BY role, method").stream().toList();
    }

    // ---- helpers

    /**
     * The table's name in the security keyspace.
     */
    private static String t(String table) {
        return ClusterUtil.getAuthKeyspace() + "." + table;
    }

    /**
     * Adds the values to (or removes them from) the set column of the row whose key column holds
     * the key, writing the new set as JSON text.
     */
    private static void updateSet(String table, String column, String keyColumn, String key, Set<String> current,
                                  Set<String> values, boolean add) {
        Set<String> set = new LinkedHashSet<>(current == null ? Set.of() : current);
        if (add) set.addAll(values);
        else set.removeAll(values);
        exec("UPDATE " + t(table) + " SET " + column + " = ? WHERE " + keyColumn + " = ?", Json.get().toJson(set), key);
    }

    private static String lower(String user) {
        return user.toLowerCase(Locale.ROOT);
    }

    private static InternalDbResult exec(String sql, Object... params) {
        return InternalDb.instance.execute(sql, Arrays.asList(params));
    }

    /**
     * The key of a token in the credentials table: its hash, so the table holds no token in clear.
     */
    static String tokenHash(String token) {
        return Hasher.SHA256.hashToString(token);
    }

    /**
     * 32 random bytes as base64url text.
     */
    private static String randomText() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
