package com.jaltenor.fabric.authentication;

/**
 * Looks up an API token.
 */
public interface ApikeyAuth {

    /**
     * The token's details; throws when the token does not exist.
     */
    ApikeyInfo get(String apikey);
}
