package com.jaltenor.fabric.api;

import com.jaltenor.fabric.api.context.Context;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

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
     * Adds the built cookie to the response of the given call context.
     */
    public static void addCookie(CookieBuilder cookie, Context ctx) {
        throw new UnsupportedOperationException("gap");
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
                return Optional.ofNullable(c.getValue());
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
