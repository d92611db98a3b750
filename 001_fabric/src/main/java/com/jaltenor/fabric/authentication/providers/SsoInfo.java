package com.jaltenor.fabric.authentication.providers;

/**
 * Single sign-on details of a web login: the identity provider's login URL and the application
 * URL to return to after login.
 */
public class SsoInfo {

    private final String ssoUrl;
    private final String fabricAppUrl;

    public SsoInfo(String ssoUrl, String fabricAppUrl) {
        this.ssoUrl = ssoUrl;
        this.fabricAppUrl = fabricAppUrl;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    public String getFabricAppUrl() {
        return fabricAppUrl;
    }
}
