package com.jaltenor.cdbms.shared.trace.manager;

import com.jaltenor.cdbms.shared.trace.Operation;
import com.jaltenor.fabric.boot.FabricServer;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.session.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The trace sessions of this node, by uid: started with the TRACE command, stopped by it or when
 * the client session they belong to closes. Each session writes to {@code <DATA_DIR>/trace/<uid>.trace};
 * a stopped session stays listed until its file is removed.
 */
public class TraceManager {

    private static final TraceManager INSTANCE = new TraceManager();
    private static final int DEFAULT_MAX_COLS = 20;
    private static final int DEFAULT_MAX_COL_LEN = 200;
    private static final List<String> PARAMS = List.of("operations", "resources", "categories", "level", "maxcols",
            "maxcollen", "async", "scope");

    private final Map<String, TraceSession> sessions = new ConcurrentHashMap<>();

    private TraceManager() {
    }

    public static TraceManager instance() {
        return INSTANCE;
    }

    public List<TraceSession> sessions() {
        return new ArrayList<>(sessions.values());
    }

    /**
     * The session with the uid, or null.
     */
    public TraceSession session(String uid) {
        return sessions.get(uid);
    }

    /**
     * Starts a trace session named uid; params are "key=value" pairs separated by ';' that select
     * operations, resources, level, limits and scope: operations, resources and categories are
     * comma separated lists (none means all), level is INFO or VERBOSE, maxCols and maxColLen cut
     * the values written, async=true writes in the background, scope=session traces only the
     * calling session. A stopped session of the same name is replaced.
     */
    public synchronized TraceSession createSession(String uid, String params) {
        if (uid == null || !uid.matches("[A-Za-z0-9_.-]+")) {
            throw new IllegalArgumentException("A trace session name is made of letters, digits, '_', '.' and '-': " + uid);
        }
        TraceSession existing = sessions.get(uid);
        if (existing != null && !existing.isClosed()) {
            throw new IllegalArgumentException("Trace session " + uid + " is running already");
        }
        Map<String, String> p = new HashMap<>();
        for (String pair : params.split(";")) {
            if (pair.isBlank()) continue;
            String[] kv = pair.split("=", 2);
            String key = kv[0].trim().toLowerCase(Locale.ROOT);
            if (!PARAMS.contains(key) || kv.length < 2) {
                throw new IllegalArgumentException("Unknown trace parameter '" + pair.trim() + "', expected key=value with a key of " + PARAMS);
            }
            p.put(key, kv[1].trim());
        }
        String scope = p.getOrDefault("scope", "global").toLowerCase(Locale.ROOT);
        String scopeId = switch (scope) {
            case "global" -> "";
            case "session" -> Session.root().map(Session::getSessionId)
                    .orElseThrow(() -> new IllegalStateException("A session trace needs a session"));
            default -> throw new IllegalArgumentException("Unknown trace scope '" + scope + "', expected global or session");
        };
        TraceSession session = new TraceSession(uid,
                list(p.get("operations"), s -> Operation.valueOf(find(Operation.values(), s))).toArray(new Operation[0]),
                list(p.get("resources"), s -> s).toArray(new String[0]),
                list(p.get("categories"), s -> Operation.Category.valueOf(s.toUpperCase(Locale.ROOT))).toArray(new Operation.Category[0]),
                Operation.Level.valueOf(p.getOrDefault("level", "INFO").toUpperCase(Locale.ROOT)),
                Integer.parseInt(p.getOrDefault("maxcols", String.valueOf(DEFAULT_MAX_COLS))),
                Integer.parseInt(p.getOrDefault("maxcollen", String.valueOf(DEFAULT_MAX_COL_LEN))),
                Boolean.parseBoolean(p.getOrDefault("async", "false")),
                scopeId,
                new File(new File(Configurator.load(FabricServer.BootConfig.class).DATA_DIR, "trace"), uid + ".trace"));
        sessions.put(uid, session);
        return session;
    }

    /**
     * Stops a session; it stays listed, no longer live, until its file is removed.
     */
    public void removeSession(String uid) {
        TraceSession s = sessions.get(uid);
        if (s != null) s.close();
    }

    /**
     * Stops the sessions that belong to a client session.
     */
    public void removeScopeSessions(String scopeId) {
        if (scopeId == null) return;
        sessions.values().forEach(s -> {
            if (scopeId.equals(s.getScopeId())) s.close();
        });
    }

    /**
     * Deletes the output file of a session, stopping it first, and returns that session, which is
     * no longer listed.
     */
    public synchronized TraceSession deleteFile(String uid) {
        TraceSession s = sessions.remove(uid);
        if (s == null) {
            throw new IllegalArgumentException("No trace session " + uid);
        }
        s.close();
        s.deleteFile();
        return s;
    }

    private static <T> Set<T> list(String value, Function<String, T> parse) {
        Set<T> items = new LinkedHashSet<>();
        if (value != null) {
            Arrays.stream(value.split(",")).map(String::trim).filter(x -> !x.isEmpty()).map(parse).forEach(items::add);
        }
        return items;
    }

    private static String find(Operation[] operations, String name) {
        return Arrays.stream(operations).map(Enum::name).filter(n -> n.equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown trace operation '" + name + "', expected one of "
                        + Arrays.toString(operations)));
    }
}
