package com.jaltenor.fabric.api.request;

import com.jaltenor.fabric.api.CookieUtil;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import jakarta.servlet.http.HttpServletRequest;

/**
 * The request of one web API call: the servlet request and the user it was authenticated as.
 */
public class ApiRequest {
    private final HttpServletRequest request;
    private final AuthenticatedUser user;

    public ApiRequest(HttpServletRequest request, AuthenticatedUser user) {
        this.request = request;
        this.user = user;
    }

    /**
     * The authenticated caller; null for endpoints that need no authentication.
     */
    public AuthenticatedUser getAuthenticatedUser() {
        return user;
    }

    public HttpServletRequest unwrap() {
        return request;
    }

    /**
     * The JWT held in the "jwt" cookie, or null.
     */
    public String cookieJwt() {
        return CookieUtil.getCookie(request, "jwt").orElse(null);
    }

    /**
     * The address of the calling client.
     */
    public static String getRemoteHost(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
