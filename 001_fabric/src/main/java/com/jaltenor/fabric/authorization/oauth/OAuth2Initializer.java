package com.jaltenor.fabric.authorization.oauth;

/**
 * The OAuth2 set-up of the web API. The server has no OAuth2 settings, so one set-up is shared.
 */
public class OAuth2Initializer {

    private static final OAuth2Initializer INSTANCE = new OAuth2Initializer();

    private OAuth2Initializer() {
    }

    public static OAuth2Initializer get() {
        return INSTANCE;
    }
}
