package com.jaltenor.cdbms.shared.session;

import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.session.Session;

import java.sql.SQLException;
import java.util.function.Function;

/**
 * Static access to Fabric sessions for code that cannot reach the session provider: internal
 * sessions, sessions for an authenticated user and clones of a session. The server installs
 * the provider's functions at start.
 */
public final class FabricSessionService {

    /**
     * Opens a session with a user name and password.
     */
    @FunctionalInterface
    public interface CredentialsConnector {
        Session connect(String user, String password, String remoteIP, String protocol) throws SQLException;
    }

    /**
     * Opens a session with an API token.
     */
    @FunctionalInterface
    public interface TokenConnector {
        Session connect(String token, String method, String remoteIP, String protocol) throws SQLException;
    }

    /**
     * Opens a session for a user that is already authenticated.
     */
    @FunctionalInterface
    public interface UserConnector {
        Session connect(AuthenticatedUser user, String remoteIP, String protocol) throws SQLException;
    }

    private static volatile CredentialsConnector byCredentials;
    private static volatile TokenConnector byToken;
    private static volatile UserConnector byUser;
    private static volatile Function<String, ? extends Session> internal;
    private static volatile Function<Session, ? extends Session> cloner;

    private FabricSessionService() {
    }

    public static void init(CredentialsConnector byCredentials, TokenConnector byToken, UserConnector byUser,
                            Function<String, ? extends Session> internal, Function<Session, ? extends Session> cloner) {
        FabricSessionService.byCredentials = byCredentials;
        FabricSessionService.byToken = byToken;
        FabricSessionService.byUser = byUser;
        FabricSessionService.internal = internal;
        FabricSessionService.cloner = cloner;
    }

    /**
     * A session of the internal user, acting for the named user (null for none).
     */
    public static Session connectInternal(String user) {
        return ready(internal).apply(user);
    }

    public static Session connectUsingAuthenticatedUser(AuthenticatedUser user, String remoteIP, String protocol) throws SQLException {
        return ready(byUser).connect(user, remoteIP, protocol);
    }

    /**
     * A new session of the same user as the given one.
     */
    public static Session clone(Session session) {
        return ready(cloner).apply(session);
    }

    private static <T> T ready(T fn) {
        if (fn == null) throw new IllegalStateException("FabricSessionService was not initialized");
        return fn;
    }
}
