/*
 * Opens Fabric sessions as JDBC connections. get takes the remote IP from the property map and
 * hands TraceConnection a supplier that picks credential or token login, strips the login keys and
 * applies each remaining entry as a session setting. The connect methods share one pattern:
 * authenticate through AuthenticationServices, call Fabric.connect, stamp remote IP and protocol
 * on the session, and write a Fabric audit record on success and on failure, with failures
 * rethrown as SQLException. connectInternally writes no audit record.
 */
package com.jaltenor.fabric.session;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.shared.trace.db.TraceConnection;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.authentication.AuthenticationServices;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.jdbcex.common.ConnectionProvider;
import com.jaltenor.fabric.session.common.FabricSessionException;
import com.jaltenor.fabric.session.common.Utils;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public class FabricSessionProvider implements ConnectionProvider {

    static final String LOGIN = "LOGIN";
    static final String AUTHENTICATOR = "authenticator";

    /**
     * These are the connection-map keys used for login. The name field holds the lowercase map key
     * (USER.name is "user"), which differs from the enum's own name() value "USER".
     */
    enum SavedProp {
        USER("user"), PASSWORD("password"), REMOTE_IP("remoteIP"), TOKEN("token"), METHOD("method"), TIMEOUT("timeout");

        String name;

        SavedProp(String name) {
            this.name = name;
        }
    }

    @Override
    public Connection get(URI[] uris, Map<String, String> map) throws SQLException {
        String remoteIP = map.get(SavedProp.REMOTE_IP.name);
        // The trace label embeds the remote IP, and a missing IP gives "fabric-remote-null".
        // Session creation runs inside the lambda, so it is the wrapped step.
        return TraceConnection.wrap(() -> getConnection(map, remoteIP), String.format("fabric-remote-%s", remoteIP));
    }

    private Connection getConnection(Map<String, String> map, String remoteIP) throws SQLException {
        Session session = getSession(map, remoteIP);
        // This must run after getSession has read the login keys. Removing every SavedProp key,
        // timeout included, changes the caller's map, so that map must be modifiable. It also
        // keeps credentials and tokens from being applied as session settings.
        Stream.of(SavedProp.values()).forEach(p -> map.remove(p.name));
        for (Map.Entry<String, String> entry : map.entrySet())
            session.set(entry.getKey(), entry.getValue());
        return session;
    }

    private Session getSession(Map<String, String> map, String remoteIP) throws SQLException {
        // A non-empty user wins even when a token is also present. An empty or missing user with a
        // token key falls to token login, and this call passes driverConnection as true.
        if (map.containsKey(SavedProp.USER.name) && !Util.isEmpty(map.get(SavedProp.USER.name)))
            return connectUsingCredentials(map.get(SavedProp.USER.name), map.get(SavedProp.PASSWORD.name), remoteIP, Utils.SUPPORTED_PROTOCOLS.DRIVER.toString());
        else if (map.containsKey(SavedProp.TOKEN.name))
            return connectUsingToken(map.get(SavedProp.TOKEN.name), map.get(SavedProp.METHOD.name), remoteIP, Utils.SUPPORTED_PROTOCOLS.DRIVER.toString(), true);
        else
            throw new FabricSessionException("Invalid arguments");
    }

    Session connectUsingCredentials(String user, String password, String remoteIP, String protocol) throws SQLException {
        try {
            // requireNonNull turns a missing user or password into a NullPointerException, which
            // the catch below audits and wraps like any other login failure.
            AuthenticatedUser authenticatedUser = AuthenticationServices.instance().byCredentials(Objects.requireNonNull(user), Objects.requireNonNull(password));
            FabricSession session = Fabric.connect(authenticatedUser);
            session.setRemoteIP(remoteIP);
            session.setProtocol(protocol);
            Fabric.audit(LOGIN, authenticatedUser.name(), remoteIP, protocol, session.executionId(), session.isInternal(), null, authenticatedUser.getAuthnType().name(), Util.map(AUTHENTICATOR, authenticatedUser.authenticator()));
            return session;
        } catch (Exception e) {
            Fabric.audit(LOGIN, user, remoteIP, protocol, null, false, e.getMessage(), null, null);
            throw Util.wrapCause(SQLException::new, e);
        }
    }

    FabricSession connectUsingToken(String token, String method, String remoteIP, String protocol) throws SQLException {
        return connectUsingToken(token, method, remoteIP, protocol, false);
    }

    /**
     * With driverConnection true, an empty method does not force the internal path; only a token
     * that is an internal secret does. With false, an empty method alone is enough, e.g.
     * connectUsingToken(t, "", ip, p) goes internal for any t.
     */
    FabricSession connectUsingToken(String token, String method, String remoteIP, String protocol, boolean driverConnection) throws SQLException {
        if ((Util.isEmpty(method) && !driverConnection) || AuthenticationServices.instance().isInternalSecret(token))
            return connectInternally(token, remoteIP, protocol);
        try {
            AuthenticatedUser authenticatedUser = AuthenticationServices.instance().byApikey(Objects.requireNonNull(token));
            FabricSession session = Fabric.connect(authenticatedUser);
            session.setRemoteIP(remoteIP);
            session.setProtocol(protocol);
            Fabric.audit(method, authenticatedUser.name(), remoteIP, protocol, session.executionId(), session.isInternal(), null, LOGIN,
                    Util.map(AUTHENTICATOR, authenticatedUser.authenticator()));
            return session;
        } catch (Exception e) {
            // No authenticated user exists on this path, so the audited user name is looked up
            // from the token.
            Fabric.audit(method, SecurityDao.getUserOfToken(token), remoteIP, protocol, null, false, e.getMessage(), LOGIN, null);
            throw Util.wrapCause(SQLException::new, e);
        }
    }

    /**
     * Use this when authentication already happened elsewhere. Its failure audit still records the
     * user's name and authenticator, because the user object is already at hand.
     */
    FabricSession connectUsingAuthenticatedUser(AuthenticatedUser authenticatedUser, String remoteIP, String protocol) throws SQLException {
        try {
            FabricSession session = Fabric.connect(authenticatedUser);
            session.setRemoteIP(remoteIP);
            session.setProtocol(protocol);
            Fabric.audit(LOGIN, authenticatedUser.name(), remoteIP, protocol, session.executionId(), session.isInternal(), null,
                    authenticatedUser.getAuthnType().name(), Util.map(AUTHENTICATOR, authenticatedUser.authenticator()));
            return session;
        } catch (Exception e) {
            Fabric.audit(LOGIN, authenticatedUser.name(), remoteIP, protocol, null, false, e.getMessage(), null,
                    Util.map(AUTHENTICATOR, authenticatedUser.authenticator()));
            throw Util.wrapCause(SQLException::new, e);
        }
    }

    /**
     * Opens a new session for the same user and copies only the ADDITIONAL_PERMISSIONS scope
     * entry, and only when it is non-empty. Other settings, remote IP and protocol are not carried
     * over.
     */
    Session cloneAuth(Session session) {
        if (!(session instanceof FabricSession))
            throw new IllegalArgumentException("failed to open session based on provided session.");
        return (Session) Util.rte(() -> {
            FabricSession connect = Fabric.connect(session.getUser());
            String key = Options.ADDITIONAL_PERMISSIONS.name();
            String s = session.scope().string(key);
            if (!Util.isEmpty(s))
                connect.scope().put(key, s);
            return connect;
        });
    }

    private FabricSession connectInternally(String token, String remoteIP, String protocol) throws SQLException {
        String user = SecurityDao.getUserOfToken(token);
        try {
            AuthenticatedUser authenticatedUser = AuthenticationServices.instance().byInternalUserSecret(token, user);
            FabricSession session = Fabric.connect(authenticatedUser);
            session.setRemoteIP(remoteIP);
            session.setProtocol(protocol);
            return session;
        } catch (Exception e) {
            throw Util.wrapCause(SQLException::new, e);
        }
    }

    /**
     * Reorders its arguments into Fabric.audit's order and passes null for the argument the
     * connect methods fill with an authentication type or LOGIN.
     */
    public static void audit(String method, String userName, String executionId, boolean internalExecution, String
            remoteIP, String protocol, String exception, Map<String, String> paramsObjects) {
        Fabric.audit(method, userName, remoteIP, protocol, executionId, internalExecution, exception, null, paramsObjects);
    }

}
