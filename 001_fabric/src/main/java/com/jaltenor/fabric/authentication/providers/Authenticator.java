package com.jaltenor.fabric.authentication.providers;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The store that verifies user names and passwords and keeps the users; the server is given
 * one at start.
 */
public interface Authenticator {

    /**
     * The authenticator's name, kept with the users it authenticates.
     */
    String name();

    /**
     * Checks the password of a user; returns the user's name as the authenticator keeps it, or
     * throws {@link com.jaltenor.fabric.authentication.exceptions.AuthenticationException} when
     * the user is unknown or the password is wrong.
     */
    String authenticate(String user, String password);

    /**
     * True when the authenticator keeps the user.
     */
    boolean exists(String user);

    /**
     * Adds a user with its password.
     */
    void createUser(String user, String password);

    /**
     * Sets a new password for a user it keeps.
     */
    void alterPassword(String user, String password);

    /**
     * Removes a user; a user it does not keep is ignored.
     */
    void dropUser(String user);

    /**
     * The names of the users it keeps.
     */
    List<String> listUsers();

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
