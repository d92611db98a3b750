package com.jaltenor.fabric.authentication.providers;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The store that verifies user names and passwords and keeps the users; the server is given
 * one at start.
 */
public interface Authenticator {

    /**
     * A superuser change requested with ALTER USER; its keyword is the constant's name.
     */
    enum Permission {
        NONE, SUPERUSER, NOSUPERUSER
    }

    /**
     * A user as listed by the authenticator.
     */
    class User {
        private final String username;
        private final Set<String> roles;

        public User(String username, Set<String> roles) {
            this.username = username;
            this.roles = roles == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(roles));
        }

        public String getUsername() {
            return username;
        }

        public Set<String> getRoles() {
            return roles;
        }
    }
}
