package com.jaltenor.fabric.authentication;

import com.jaltenor.fabric.authentication.exceptions.AuthenticationException;
import com.jaltenor.fabric.common.Json;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A user whose identity was verified: the name, the authenticator that verified it and how, the
 * roles it holds, and whether it is the server's own internal user.
 */
public class AuthenticatedUser {

    /**
     * How the user was authenticated.
     */
    public enum AuthnType {
        /** User name and password checked by the server's authenticator. */
        CREDENTIALS(false, true),
        /** An API token. */
        APIKEY(false, false),
        /** The server's internal secret. */
        INTERNAL(false, false),
        /** An external identity provider (single sign-on). */
        SSO(true, false);

        private final boolean external;
        private final boolean useCredentials;

        AuthnType(boolean external, boolean useCredentials) {
            this.external = external;
            this.useCredentials = useCredentials;
        }

        /**
         * True when an identity provider outside the server authenticated the user.
         */
        public boolean isExternal() {
            return external;
        }

        /**
         * True when the user logs in with a user name and password.
         */
        public boolean isUseCredentials() {
            return useCredentials;
        }
    }

    private final String name;
    private final String authenticator;
    private final AuthnType authnType;
    private final Set<String> roles;
    private final boolean internal;
    private final transient String apikey;

    public AuthenticatedUser(String name, String authenticator, AuthnType authnType, Set<String> roles, boolean internal) {
        this(name, authenticator, authnType, roles, internal, null);
    }

    AuthenticatedUser(String name, String authenticator, AuthnType authnType, Set<String> roles, boolean internal, String apikey) {
        this.name = name;
        this.authenticator = authenticator;
        this.authnType = authnType;
        this.roles = roles == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(roles));
        this.internal = internal;
        this.apikey = apikey;
    }

    public String name() {
        return name;
    }

    /**
     * The name of the authenticator that verified the user.
     */
    public String authenticator() {
        return authenticator;
    }

    public AuthnType getAuthnType() {
        return authnType;
    }

    public Set<String> roles() {
        return roles;
    }

    public boolean isInternal() {
        return internal;
    }

    /**
     * The API token the user logged in with; null for other logins.
     */
    String apikey() {
        return apikey;
    }

    /**
     * The user described by a serialized user (impersonation): a JSON object with "name" and
     * optionally "authenticator", "authnType" and "roles", as this class serializes to with
     * {@link Json}. Only the internal user may impersonate; the result is never internal.
     */
    public AuthenticatedUser generate(String userJson) {
        if (!internal) {
            throw new AuthenticationException(String.format("User %s may not impersonate another user", name));
        }
        Map<String, Object> user = Json.get().fromJson(userJson, Map.class);
        Object userName = user == null ? null : user.get("name");
        if (!(userName instanceof String n) || n.isEmpty()) {
            throw new IllegalArgumentException("The impersonated user has no name");
        }
        Set<String> userRoles = new LinkedHashSet<>();
        if (user.get("roles") instanceof Collection<?> c) {
            c.forEach(r -> userRoles.add(String.valueOf(r)));
        }
        Object type = user.get("authnType");
        Object auth = user.get("authenticator");
        return new AuthenticatedUser(n, auth == null ? null : auth.toString(),
                type == null ? AuthnType.CREDENTIALS : AuthnType.valueOf(type.toString()), userRoles, false);
    }

    @Override
    public String toString() {
        return name;
    }
}
