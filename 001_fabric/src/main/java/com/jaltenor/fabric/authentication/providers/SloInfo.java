package com.jaltenor.fabric.authentication.providers;

/**
 * Single logout details: the identity provider's logout URL, empty when there is none.
 */
public class SloInfo {

    private final String url;

    public SloInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
