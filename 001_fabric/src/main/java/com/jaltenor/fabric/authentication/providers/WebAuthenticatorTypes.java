package com.jaltenor.fabric.authentication.providers;

import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.authentication.AuthenticationServices;
import com.jaltenor.fabric.common.Util;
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
        switch (this) {
            case SAML:
                return new SamlWebAuthenticator();
            default:
                return new ServerWebAuthenticator();
        }
    }

    /**
     * Logs in with the request's API token (a secured one with its secret key as the password), else
     * its user name and password, through the server's authenticator; a request with neither gives
     * an empty response.
     */
    static class ServerWebAuthenticator implements WebAuthenticator {

        @Override
        public WebAuthResponse authenticate(HttpServletRequest request, HttpServletResponse response, Map<String, String> params) {
            String apikey = params.get("apikey");
            String username = params.get("username");
            AuthenticatedUser user;
            if (!Util.isEmpty(apikey)) {
                user = AuthenticationServices.instance().byApikey(apikey, params.get("password"));
            } else if (!Util.isEmpty(username)) {
                user = AuthenticationServices.instance().byCredentials(username, Util.def(params.get("password"), ""));
            } else {
                return WebAuthResponse.empty();
            }
            return new WebAuthResponse(user, null, null, null);
        }

        @Override
        public WebAuthResponse logout(Map<String, String> ssoInfo, HttpServletRequest request, HttpServletResponse response) {
            // The session token lives in the client's cookie only; there is nothing to end here.
            return WebAuthResponse.empty();
        }
    }
}
