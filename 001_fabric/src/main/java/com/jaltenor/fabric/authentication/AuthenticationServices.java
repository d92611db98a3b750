package com.jaltenor.fabric.authentication;

import com.jaltenor.fabric.authentication.providers.Authenticator;
import com.jaltenor.fabric.authentication.providers.WebAuthResponse;
import com.jaltenor.fabric.authentication.providers.WebAuthenticatorTypes;
import com.jaltenor.fabric.authorization.oauth.OAuth2Initializer;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Authenticates users (credentials, API tokens, session tokens, the internal secret, web logins)
 * and manages the users of the configured authenticator. Set up once at start with
 * {@link #init}.
 */
public class AuthenticationServices {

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

    public AuthenticatedUser byCredentials(String user, String password) {
        throw new UnsupportedOperationException("gap");
    }

    public AuthenticatedUser byApikey(String apikey) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The internal user acting for the named user (null for the internal user itself).
     */
    public AuthenticatedUser byInternalUserSecret(String secret, String user) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isInternalSecret(String token) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The user of a session token (JWT).
     */
    public AuthenticatedUser byJwt(String jwt) {
        throw new UnsupportedOperationException("gap");
    }

    public String createJwt(AuthenticatedUser user) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * A session token for a user logged in with an API token; empty when none can be issued.
     */
    public Optional<String> createJwt(AuthenticatedUser user, String apikey) {
        throw new UnsupportedOperationException("gap");
    }

    public Date jwtExpire(AuthenticatedUser user) {
        throw new UnsupportedOperationException("gap");
    }

    public WebAuthResponse byWebRequest(HttpServletRequest request, HttpServletResponse response, Map<String, String> params) {
        throw new UnsupportedOperationException("gap");
    }

    public WebAuthResponse logout(Map<String, String> ssoInfo, HttpServletRequest request, HttpServletResponse response) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean ifAuthUserExists(String user) {
        throw new UnsupportedOperationException("gap");
    }

    public void createUser(String user, String password) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Changes the password (when not null) and the superuser state of a user.
     */
    public void alterUser(String user, String password, Authenticator.Permission permission) {
        throw new UnsupportedOperationException("gap");
    }

    public void dropUser(String user) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The users matching the filters (null for any), as the named authenticator lists them.
     */
    public Iterator<Authenticator.User> listUsers(String userFilter, String roleFilter, String authenticator) {
        throw new UnsupportedOperationException("gap");
    }
}
