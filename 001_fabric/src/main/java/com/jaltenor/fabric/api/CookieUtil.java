package com.jaltenor.fabric.api;

import com.jaltenor.fabric.api.context.Context;
import com.jaltenor.fabric.common.Time;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Optional;

/**
 * Reads cookies of a web API request and adds cookies to its response.
 */
public final class CookieUtil {
    private CookieUtil() {
    }

    public static CookieBuilder builder(String name, String value) {
        return new CookieBuilder(name, value);
    }

    /**
     * Adds the built cookie to the response of the given call context. The value is URL-encoded,
     * so JSON values survive; {@link #getCookie} decodes it. A cookie without expiry lasts for the
     * browser session.
     */
    public static void addCookie(CookieBuilder cookie, Context ctx) {
        Cookie c = new Cookie(cookie.getName(), URLEncoder.encode(cookie.getValue() == null ? "" : cookie.getValue(), StandardCharsets.UTF_8));
        c.setPath("/");
        c.setHttpOnly(cookie.isHttpOnly());
        if (cookie.getExpiry() != null) {
            c.setMaxAge((int) Math.max(0, (cookie.getExpiry().getTime() - System.currentTimeMillis()) / Time.SECOND));
        }
        ctx.response().unwrap().addCookie(c);
    }

    /**
     * Expires the named cookie on the client.
     */
    public static void deleteCookie(HttpServletResponse response, String name) {
        Cookie c = new Cookie(name, "");
        c.setPath("/");
        c.setMaxAge(0);
        response.addCookie(c);
    }

    /**
     * The value of the named cookie of the request, if it was sent.
     */
    public static Optional<String> getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return Optional.empty();
        }
        for (Cookie c : cookies) {
            if (name.equals(c.getName())) {
                return Optional.ofNullable(c.getValue()).map(v -> URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return Optional.empty();
    }

    /**
     * The description of one cookie to set: name, value, expiry and whether scripts may not read it.
     */
    public static class CookieBuilder {
        private final String name;
        private final String value;
        private Date expiry;
        private boolean httpOnly;

        CookieBuilder(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public CookieBuilder expiry(Date expiry) {
            this.expiry = expiry;
            return this;
        }

        public CookieBuilder httpOnly(boolean httpOnly) {
            this.httpOnly = httpOnly;
            return this;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public Date getExpiry() {
            return expiry;
        }

        public boolean isHttpOnly() {
            return httpOnly;
        }
    }
}
