package com.jaltenor.fabric.authorization.oauth;

/**
 * The OAuth2 set-up of the web API, built on first use from the settings.
 */
public class OAuth2Initializer {

    private OAuth2Initializer() {
    }

    public static OAuth2Initializer get() {
        throw new UnsupportedOperationException("gap");
    }
}
