/*
 * Holds the [authentication] settings as public fields with defaults.
 * AuthenticationServices.jwtExpire reads JWT_EXPIRE_MINUTES through Configurator.load each time it
 * sets a session token's expiry.
 */
package com.jaltenor.fabric.authentication;

import com.jaltenor.fabric.common.ini.Settings;

/**
 * Authentication settings.
 */
@Settings.section("authentication")
public class AuthenticationConfig extends Settings {

    @Settings.description("Users are managed outside the server: CREATE USER and making users superusers are refused")
    public boolean READ_ONLY_AUTHENTICATORS = false;

    @Settings.description("The superuser created, with the admin role, when the system DB has no user yet (first start)")
    public String ADMIN_USER = "admin";

    @Settings.description("The initial password of ADMIN_USER, used only at first start; empty creates no user")
    public String ADMIN_PASSWORD = "";

    /**
     * jwtExpire casts Time.MINUTE to long before multiplying, so a large minute count does not
     * overflow int arithmetic.
     */
    @Settings.description("Minutes a session token (the jwt cookie of the web API) stays valid after it is issued")
    public int JWT_EXPIRE_MINUTES = 60;

    public AuthenticationConfig() {
    }
}
