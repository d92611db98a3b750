package com.jaltenor.fabric.authentication;

/**
 * Looks up the secret key of a user.
 */
public interface UsernameSecretKey {

    /**
     * The user's secret key; throws when the user is unknown or has none.
     */
    String get(String username);
}
