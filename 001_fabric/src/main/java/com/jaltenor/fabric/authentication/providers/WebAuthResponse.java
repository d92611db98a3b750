package com.jaltenor.fabric.authentication.providers;

import com.jaltenor.fabric.authentication.AuthenticatedUser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The outcome of a web login or logout: the authenticated user, or the single sign-on step to
 * take (login or logout URL), plus properties to keep in the client's cookie.
 */
public class WebAuthResponse {

    private static final WebAuthResponse EMPTY = new WebAuthResponse(null, null, null, null);

    private final AuthenticatedUser authUser;
    private final SsoInfo ssoInfo;
    private final SloInfo sloInfo;
    private final Map<String, String> props;

    public WebAuthResponse(AuthenticatedUser authUser, SsoInfo ssoInfo, SloInfo sloInfo, Map<String, String> props) {
        this.authUser = authUser;
        this.ssoInfo = ssoInfo;
        this.sloInfo = sloInfo;
        this.props = props == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(props));
    }

    /**
     * A response with nothing in it.
     */
    public static WebAuthResponse empty() {
        return EMPTY;
    }

    public Optional<AuthenticatedUser> getAuthUser() {
        return Optional.ofNullable(authUser);
    }

    public Optional<SsoInfo> getSsoInfo() {
        return Optional.ofNullable(ssoInfo);
    }

    public Optional<SloInfo> getSloInfo() {
        return Optional.ofNullable(sloInfo);
    }

    public Map<String, String> getProps() {
        return props;
    }
}
