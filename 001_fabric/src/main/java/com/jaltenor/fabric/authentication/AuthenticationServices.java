package com.jaltenor.fabric.authentication;

import com.jaltenor.cdbms.FabricEncryption.FabricEncryption;
import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.fabric.authentication.exceptions.AuthenticationException;
import com.jaltenor.fabric.authentication.exceptions.FabricJwtException;
import com.jaltenor.fabric.authentication.exceptions.InvalidJWTException;
import com.jaltenor.fabric.authentication.providers.Authenticator;
import com.jaltenor.fabric.authentication.providers.WebAuthResponse;
import com.jaltenor.fabric.authentication.providers.WebAuthenticatorTypes;
import com.jaltenor.fabric.authorization.oauth.OAuth2Initializer;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Authenticates users (credentials, API tokens, session tokens, the internal secret, web logins)
 * and manages the users of the configured authenticator. Set up once at start with
 * {@link #init}.
 */
public class AuthenticationServices {

    /**
     * The authenticator name of the internal user.
     */
    public static final String INTERNAL_AUTHENTICATOR = "internal";

    /**
     * The authenticator name of users logged in with an API token.
     */
    public static final String APIKEY_AUTHENTICATOR = "apikey";

    private static volatile AuthenticationServices instance;

    private final Authenticator authenticator;
    private final WebAuthenticatorTypes.WebAuthenticator webAuthenticator;
    private final ApikeyAuth apikeyAuth;
    private final UsernameSecretKey usernameSecretKey;
    private final Supplier<OAuth2Initializer> oauth2;
    private final String internalToken;
    private final String internalSecretHashed;
    private final Predicate<String> roleExists;

    private AuthenticationServices(Authenticator authenticator, WebAuthenticatorTypes.WebAuthenticator webAuthenticator,
                                   ApikeyAuth apikeyAuth, UsernameSecretKey usernameSecretKey, Supplier<OAuth2Initializer> oauth2,
                                   String internalToken, String internalSecretHashed, Predicate<String> roleExists) {
        this.authenticator = authenticator;
        this.webAuthenticator = webAuthenticator;
        this.apikeyAuth = apikeyAuth;
        this.usernameSecretKey = usernameSecretKey;
        this.oauth2 = oauth2;
        this.internalToken = internalToken;
        this.internalSecretHashed = internalSecretHashed;
        this.roleExists = roleExists;
    }

    /**
     * @param internalToken        the token of the server's internal user
     * @param internalSecretHashed the hashed internal secret
     * @param roleExists           tells whether a role exists
     */
    public static void init(Authenticator authenticator, WebAuthenticatorTypes.WebAuthenticator webAuthenticator,
                            ApikeyAuth apikeyAuth, UsernameSecretKey usernameSecretKey, Supplier<OAuth2Initializer> oauth2,
                            String internalToken, String internalSecretHashed, Predicate<String> roleExists) {
        instance = new AuthenticationServices(authenticator, webAuthenticator, apikeyAuth, usernameSecretKey, oauth2,
                internalToken, internalSecretHashed, roleExists);
    }

    public static AuthenticationServices instance() {
        AuthenticationServices s = instance;
        if (s == null) throw new IllegalStateException("AuthenticationServices was not initialized");
        return s;
    }

    /**
     * The user whose password the authenticator accepts, with the roles the system DB gives it;
     * throws {@link AuthenticationException} otherwise.
     */
    public AuthenticatedUser byCredentials(String user, String password) {
        String name = authenticator.authenticate(user, password);
        InternalDbResult.InternalDbRow row = SecurityDao.instance.getUser(name);
        Set<String> roles = row == null ? null : row.getSet("roles");
        return new AuthenticatedUser(name, authenticator.name(), AuthenticatedUser.AuthnType.CREDENTIALS, roles, false);
    }

    /**
     * The user of an API token, named after the token's user ("apikey" when it has none, so the
     * token, which is its own secret, is kept out of names and audits), with the token's roles. A
     * token secured by a secret key does not log in by itself.
     */
    public AuthenticatedUser byApikey(String apikey) {
        return byApikey(apikey, null);
    }

    /**
     * As {@link #byApikey(String)}; a token secured by a secret key logs in with the secret key of
     * its user ({@link UsernameSecretKey}).
     */
    public AuthenticatedUser byApikey(String apikey, String secretKey) {
        ApikeyInfo info;
        try {
            info = apikeyAuth.get(apikey);
        } catch (IllegalArgumentException e) {
            throw new AuthenticationException("Invalid API token");
        }
        String user = SecurityDao.getUserOfToken(apikey);
        if (info.isSecured() && !isSecretKeyOf(user, secretKey)) {
            throw new AuthenticationException("The API token is secured by a secret key: a wrong or missing secret key");
        }
        return new AuthenticatedUser(Util.isEmpty(user) ? APIKEY_AUTHENTICATOR : user, APIKEY_AUTHENTICATOR, AuthenticatedUser.AuthnType.APIKEY, info.getRoles(), false, apikey);
    }

    private boolean isSecretKeyOf(String user, String secretKey) {
        try {
            return secretKey != null && MessageDigest.isEqual(usernameSecretKey.get(user).getBytes(StandardCharsets.UTF_8), secretKey.getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The internal user acting for the named user (null for the internal user itself).
     */
    public AuthenticatedUser byInternalUserSecret(String secret, String user) {
        if (!isInternalSecret(secret)) {
            throw new AuthenticationException("Invalid internal secret");
        }
        return new AuthenticatedUser(user == null ? SecurityDao.INTERNAL_USER : user, INTERNAL_AUTHENTICATOR,
                AuthenticatedUser.AuthnType.INTERNAL, Collections.emptySet(), true);
    }

    public boolean isInternalSecret(String token) {
        return token != null && internalSecretHashed != null
                && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), internalSecretHashed.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The user of a session token (JWT).
     */
    public AuthenticatedUser byJwt(String jwt) {
        Map<String, Object> claims = Jwt.verify(jwt, SecurityDao.instance.jwtKey());
        AuthenticatedUser.AuthnType type;
        try {
            type = AuthenticatedUser.AuthnType.valueOf(String.valueOf(claims.get("authn")));
        } catch (IllegalArgumentException e) {
            throw new InvalidJWTException("Malformed session token");
        }
        Object name = claims.get("sub");
        Object auth = claims.get("auth");
        if (!(name instanceof String user) || Util.isEmpty(user) || type == AuthenticatedUser.AuthnType.INTERNAL) {
            throw new InvalidJWTException("Malformed session token");
        }
        // A user dropped from the server's authenticator loses its sessions.
        if (type == AuthenticatedUser.AuthnType.CREDENTIALS && Util.eq(auth, authenticator.name()) && !authenticator.exists(user)) {
            throw new InvalidJWTException("The user of the session token no longer exists");
        }
        Set<String> roles = new LinkedHashSet<>();
        if (claims.get("roles") instanceof Collection<?> c) {
            c.forEach(r -> roles.add(String.valueOf(r)));
        }
        // A user of the server's authenticator holds the roles the system DB gives it now, so an
        // assigned or revoked role takes effect on open sessions.
        if (type == AuthenticatedUser.AuthnType.CREDENTIALS && Util.eq(auth, authenticator.name())) {
            InternalDbResult.InternalDbRow row = SecurityDao.instance.getUser(user);
            roles.clear();
            if (row != null && row.getSet("roles") != null) roles.addAll(row.getSet("roles"));
        }
        // So does the user of an API token, which loses its sessions when the token is dropped.
        String apikey = null;
        if (type == AuthenticatedUser.AuthnType.APIKEY) {
            try {
                apikey = FabricEncryption.decrypt((String) claims.get("apikey"));
                roles.clear();
                roles.addAll(apikeyAuth.get(apikey).getRoles());
            } catch (RuntimeException e) {
                throw new InvalidJWTException("The API token of the session token no longer exists");
            }
        }
        return new AuthenticatedUser(user, auth == null ? null : auth.toString(), type, roles, false, apikey);
    }

    /**
     * A signed session token holding the user's name, roles, how it logged in (with the API token
     * encrypted) and its expiry ({@link #jwtExpire}).
     */
    public String createJwt(AuthenticatedUser user) {
        if (user == null || user.isInternal()) {
            throw new FabricJwtException("No session token is issued for the internal user");
        }
        long now = System.currentTimeMillis();
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", user.name());
        claims.put("auth", user.authenticator());
        claims.put("authn", user.getAuthnType().name());
        claims.put("roles", user.roles());
        if (user.apikey() != null) {
            claims.put("apikey", FabricEncryption.encrypt(user.apikey()));
        }
        claims.put("iat", now / Time.SECOND);
        claims.put("exp", jwtExpire(user).getTime() / Time.SECOND);
        return Jwt.sign(claims, SecurityDao.instance.jwtKey());
    }

    /**
     * A session token for a user logged in with an API token; empty when none can be issued.
     */
    public Optional<String> createJwt(AuthenticatedUser user, String apikey) {
        try {
            apikeyAuth.get(apikey);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        return Optional.of(createJwt(user));
    }

    /**
     * When a session token issued now expires: [authentication] JWT_EXPIRE_MINUTES from now.
     */
    public Date jwtExpire(AuthenticatedUser user) {
        return new Date(System.currentTimeMillis() + Configurator.load(AuthenticationConfig.class).JWT_EXPIRE_MINUTES * (long) Time.MINUTE);
    }

    public WebAuthResponse byWebRequest(HttpServletRequest request, HttpServletResponse response, Map<String, String> params) {
        return webAuthenticator.authenticate(request, response, params);
    }

    public WebAuthResponse logout(Map<String, String> ssoInfo, HttpServletRequest request, HttpServletResponse response) {
        return webAuthenticator.logout(ssoInfo == null ? Collections.emptyMap() : ssoInfo, request, response);
    }

    public boolean ifAuthUserExists(String user) {
        return authenticator.exists(user);
    }

    public void createUser(String user, String password) {
        authenticator.createUser(user, password);
    }

    /**
     * Changes the password (when not empty) of a user. The superuser state is kept as the admin
     * role in the system DB, which ALTER USER grants or revokes itself; the authenticator keeps
     * none, so the permission only needs a known user.
     */
    public void alterUser(String user, String password, Authenticator.Permission permission) {
        if (!authenticator.exists(user)) {
            throw new AuthenticationException(String.format("User %s does not exist in authenticator %s", user, authenticator.name()));
        }
        if (!Util.isEmpty(password)) {
            authenticator.alterPassword(user, password);
        }
    }

    public void dropUser(String user) {
        authenticator.dropUser(user);
    }

    /**
     * The users matching the filters (null for any), as the named authenticator lists them.
     */
    public Iterator<Authenticator.User> listUsers(String userFilter, String roleFilter, String authenticator) {
        if (authenticator != null && !authenticator.equals(this.authenticator.name())
                && !authenticator.equals(APIKEY_AUTHENTICATOR) && !authenticator.equals(INTERNAL_AUTHENTICATOR)) {
            throw new IllegalArgumentException(String.format("Unknown authenticator %s", authenticator));
        }
        return this.authenticator.listUsers().stream()
                .filter(u -> Util.isEmpty(userFilter) || u.equalsIgnoreCase(userFilter))
                .map(u -> {
                    InternalDbResult.InternalDbRow row = SecurityDao.instance.getUser(u);
                    return new Authenticator.User(u, row == null ? null : row.getSet("roles"));
                })
                .filter(u -> Util.isEmpty(roleFilter) || u.getRoles().contains(roleFilter))
                .iterator();
    }
}
