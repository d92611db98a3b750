package com.jaltenor.fabric.authentication;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An API token: its name, the roles it grants and whether it is secured by a secret key.
 */
public class ApikeyInfo {

    private final String apikey;
    private final Set<String> roles;
    private final boolean secured;

    public ApikeyInfo(String apikey, Set<String> roles, boolean secured) {
        this.apikey = apikey;
        this.roles = roles == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(roles));
        this.secured = secured;
    }

    public String getApikey() {
        return apikey;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public boolean isSecured() {
        return secured;
    }
}
