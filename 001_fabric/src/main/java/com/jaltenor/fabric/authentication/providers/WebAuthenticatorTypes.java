package com.jaltenor.fabric.authentication.providers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

/**
 * The protocols for logging in through the web API: the server's own authenticator, or SAML
 * single sign-on.
 */
public enum WebAuthenticatorTypes {
    SERVER_AUTHENTICATOR,
    SAML;

    /**
     * Logs users in and out through web requests.
     */
    public interface WebAuthenticator {

        /**
         * Authenticates a login request; params hold "apikey", "username", "password" and
         * "currLocation".
         */
        WebAuthResponse authenticate(HttpServletRequest request, HttpServletResponse response, Map<String, String> params);

        /**
         * Logs out; ssoInfo holds the properties kept in the client's cookie at login.
         */
        WebAuthResponse logout(Map<String, String> ssoInfo, HttpServletRequest request, HttpServletResponse response);
    }

    /**
     * The web authenticator of this protocol.
     */
    public WebAuthenticator provider() {
        throw new UnsupportedOperationException("gap");
    }
}
