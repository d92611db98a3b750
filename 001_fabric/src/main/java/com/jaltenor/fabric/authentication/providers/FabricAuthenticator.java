/*
 * Keeps the server's users in an authenticator_users table of the auth keyspace, where each row is
 * a lower-cased name and one string "hasher$salt$hash". Construction queries that table and, when
 * it is empty, seeds the configured superuser both here and in SecurityDao. createUser and
 * alterPassword write a fresh random salt each time. authenticate reads the stored string back and
 * verify recomputes it with the hasher and salt it names.
 */
package com.jaltenor.fabric.authentication.providers;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.fabric.authentication.AuthenticationConfig;
import com.jaltenor.fabric.authentication.exceptions.AuthenticationException;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.encryption.Hasher;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.internalDb.InternalDb;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The server's own user store in the system DB: user names (lower-cased) with salted password
 * hashes. On a system DB without users it creates the configured superuser
 * ({@link AuthenticationConfig#ADMIN_USER} with {@link AuthenticationConfig#ADMIN_PASSWORD}).
 */
public class FabricAuthenticator implements Authenticator {

    private static final Log log = Log.a(FabricAuthenticator.class);
    private static final String NAME = "fabric";
    private static final SecureRandom RANDOM = new SecureRandom();

    public FabricAuthenticator() {
        // The constructor already queries InternalDb, so InternalDb.instance must be ready before
        // an authenticator is built.
        createAdminOnFirstStart();
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String authenticate(String user, String password) {
        if (Util.isEmpty(user) || password == null) {
            throw new AuthenticationException("Invalid user name or password");
        }
        // Every method lower-cases with Locale.ROOT, so "ADMIN" and "admin" are one row whatever
        // the default locale.
        String name = user.toLowerCase(Locale.ROOT);
        Optional<String> stored = storedHash(name);
        // An unknown user costs a hash too, so the answer time does not tell which users exist.
        boolean ok = verify(password, stored.orElse(hash(Hasher.strongest(), "", "")));
        // Both tests are needed: for an unknown user the fallback is a hash of "" with salt "", so
        // a login with password "" would verify true and only stored.isEmpty() rejects it.
        if (stored.isEmpty() || !ok) {
            throw new AuthenticationException("Invalid user name or password");
        }
        return name;
    }

    @Override
    public boolean exists(String user) {
        return !Util.isEmpty(user) && storedHash(user.toLowerCase(Locale.ROOT)).isPresent();
    }

    @Override
    public void createUser(String user, String password) {
        if (Util.isEmpty(user) || Util.isEmpty(password)) {
            throw new IllegalArgumentException("A user needs a name and a password");
        }
        // The 16 bytes are stored as 24 Base64 characters, and the hasher is given that text
        // rather than the raw bytes, so verify can pass parts[1] back unchanged.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        InternalDb.instance.execute("INSERT INTO " + table() + " (name, password_hash) VALUES (?, ?)",
                List.of(user.toLowerCase(Locale.ROOT), hash(Hasher.strongest(), Base64.getEncoder().encodeToString(salt), password)));
    }

    @Override
    public void alterPassword(String user, String password) {
        if (Util.isEmpty(password)) {
            throw new IllegalArgumentException("A password may not be empty");
        }
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        int n = InternalDb.instance.execute("UPDATE " + table() + " SET password_hash = ? WHERE name = ?",
                List.of(hash(Hasher.strongest(), Base64.getEncoder().encodeToString(salt), password), user.toLowerCase(Locale.ROOT))).rowsAffected();
        // Zero rows means no user has that lower-cased name; the UPDATE never creates one.
        if (n == 0) {
            throw new IllegalArgumentException(String.format("User %s does not exist", user));
        }
    }

    @Override
    public void dropUser(String user) {
        // The rows affected are not checked, so dropping an unknown user does nothing.
        InternalDb.instance.execute("DELETE FROM " + table() + " WHERE name = ?", List.of(user.toLowerCase(Locale.ROOT)));
    }

    @Override
    public List<String> listUsers() {
        return InternalDb.instance.execute("SELECT name FROM " + table() + " ORDER BY name", List.of()).stream()
                .map(r -> r.getString("name")).toList();
    }

    private void createAdminOnFirstStart() {
        // Any row at all ends the seeding, so a removed admin is not recreated while other users
        // remain.
        if (InternalDb.instance.execute("SELECT 1 FROM " + table() + " LIMIT 1", List.of()).first().isPresent()) {
            return;
        }
        AuthenticationConfig config = Configurator.load(AuthenticationConfig.class);
        if (Util.isEmpty(config.ADMIN_USER) || Util.isEmpty(config.ADMIN_PASSWORD)) {
            log.warn("The system DB has no user and [authentication] ADMIN_USER/ADMIN_PASSWORD are not set: no user can log in");
            return;
        }
        String admin = config.ADMIN_USER.toLowerCase(Locale.ROOT);
        createUser(admin, config.ADMIN_PASSWORD);
        // The SecurityDao record, flagged as superuser by the true argument, is created only when
        // missing, so an existing record keeps its settings.
        if (SecurityDao.instance.getUser(admin) == null) {
            SecurityDao.instance.createUser(admin, config.ADMIN_PASSWORD, true);
        }
        log.info("Created the superuser '{}' with the configured initial password", admin);
    }

    private static String table() {
        return ClusterUtil.getAuthKeyspace() + ".authenticator_users";
    }

    private static Optional<String> storedHash(String name) {
        return InternalDb.instance.execute("SELECT password_hash FROM " + table() + " WHERE name = ?", List.of(name))
                .first().map(r -> r.getString("password_hash"));
    }

    /**
     * The stored form: hasher name, salt and hex hash of salt and password, joined by '$'.
     */
    private static String hash(Hasher hasher, String salt, String password) {
        // Base64 salts contain no '$', so verify's split can always take the salt back out of the
        // second field.
        return hasher.name() + "$" + salt + "$" + hasher.hashToString(salt, password);
    }

    private static boolean verify(String password, String stored) {
        // The limit of 3 leaves any further '$' inside the hash field; a string with fewer than
        // three fields fails.
        String[] parts = stored.split("\\$", 3);
        if (parts.length != 3) return false;
        Hasher hasher;
        try {
            // An unknown hasher name makes valueOf throw, so that row fails to verify instead of
            // failing the login with an exception.
            hasher = Hasher.valueOf(parts[0]);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // The whole stored string is rebuilt and compared with MessageDigest.isEqual, whose time
        // does not depend on where the bytes first differ.
        return MessageDigest.isEqual(hash(hasher, parts[1], password).getBytes(StandardCharsets.UTF_8),
                stored.getBytes(StandardCharsets.UTF_8));
    }
}
