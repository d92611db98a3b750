package com.jaltenor.fabric.authorization;

/**
 * Access to the server's authorizer. Set up once at start with {@link #init}.
 */
public class AuthorizationServices {

    private static volatile AuthorizationServices instance;

    private final Authorizer authorizer;

    private AuthorizationServices(Authorizer authorizer) {
        this.authorizer = authorizer;
    }

    public static void init(Authorizer authorizer) {
        instance = new AuthorizationServices(authorizer);
    }

    public static AuthorizationServices instance() {
        AuthorizationServices s = instance;
        if (s == null) throw new IllegalStateException("AuthorizationServices was not initialized");
        return s;
    }

    public Authorizer defaultAuth() {
        return authorizer;
    }

    /**
     * True when the named user may perform any of the methods.
     */
    public boolean isAuthorized(String user, String[] methods) {
        throw new UnsupportedOperationException("gap");
    }
}
