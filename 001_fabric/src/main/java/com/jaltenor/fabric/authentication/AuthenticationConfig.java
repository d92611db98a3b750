package com.jaltenor.fabric.authentication;

import com.jaltenor.fabric.common.ini.Settings;

/**
 * Authentication settings.
 */
public class AuthenticationConfig extends Settings {

    @Settings.description("Users are managed outside the server: CREATE USER and making users superusers are refused")
    public boolean READ_ONLY_AUTHENTICATORS = false;

    public AuthenticationConfig() {
    }
}
