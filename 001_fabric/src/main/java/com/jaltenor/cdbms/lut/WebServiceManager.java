package com.jaltenor.cdbms.lut;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The web services of the deployed web-service LU types: each service is an LU function exposed at
 * an invocation path. A deploy of the web-service LU (k2_ws) serves all its WEBSERVICE functions
 * and its graphit files exposed as endpoints, or, when it names methods (WS_METHODS), only those;
 * the other methods stay served by the version that served them before.
 */
public final class WebServiceManager {

    private static final String GRAPHIT = ".graphit";
    /** Function name to the LU type version that serves it. */
    private static final Map<String, LUType> functions = new TreeMap<>();
    /** Graphit file name to the LU type version that serves it as an endpoint. */
    private static final Map<String, LUType> graphits = new TreeMap<>();

    private WebServiceManager() {
    }

    /**
     * Serves the methods of a newly loaded web-service LU type: all of them when methods is empty,
     * else the named WEBSERVICE functions and graphit files ("name" for "name.graphit").
     */
    public static synchronized void deployed(LUType ws, Collection<String> methods) {
        Set<String> wsFunctions = ws.getLudbFunctions().values().stream()
                .filter(f -> f.getFunctionTypeValue() == FunctionDef.FunctionTypes.WEBSERVICE).map(f -> f.getName().value).collect(Collectors.toSet());
        Set<String> endpoints = Stream.of(ws.getGraphitFileNames()).filter(f -> f.endsWith(GRAPHIT))
                .filter(f -> ws.graphitPool().compiled(f).exposeAsEndpoint()).collect(Collectors.toSet());
        if (methods == null || methods.isEmpty()) {
            functions.clear();
            graphits.clear();
            wsFunctions.forEach(f -> functions.put(f, ws));
            endpoints.forEach(f -> graphits.put(f, ws));
            return;
        }
        for (String m : methods) {
            if (wsFunctions.contains(m)) {
                functions.put(m, ws);
            }
            if (endpoints.contains(m + GRAPHIT)) {
                graphits.put(m + GRAPHIT, ws);
            }
        }
    }

    /** Stops serving every web service (the web-service LU was dropped). */
    public static synchronized void dropped() {
        functions.clear();
        graphits.clear();
    }

    public static synchronized Stream<InvocationContext> streamAll() {
        return functions.entrySet().stream().map(e -> new InvocationContext(e.getKey(), e.getKey(),
                e.getValue().getLudbFunction(e.getKey()), e.getValue(), e.getValue().getVersion())).toList().stream();
    }

    /** The graphit files served as endpoints, with the LU type version serving each. */
    public static synchronized Map<String, LUType> graphitEndpoints() {
        return Collections.unmodifiableMap(new TreeMap<>(graphits));
    }

    /** The LU types that serve at least one web service. */
    public static synchronized Set<LUType> luTypesInUse() {
        Set<LUType> inUse = Collections.newSetFromMap(new IdentityHashMap<>());
        inUse.addAll(functions.values());
        inUse.addAll(graphits.values());
        return inUse;
    }

    /** The versions of the web-service LU types that serve at least one web service. */
    public static synchronized Collection<Long> luTypeVersionsInUse() {
        return functions.values().stream().map(LUType::getVersion).collect(Collectors.toSet());
    }

    /**
     * One web service: its name and path, the function behind it and the LU type (and version) it
     * comes from.
     */
    public record InvocationContext(String name, String invocationPath, FunctionDef functionDef, LUType luType, long luTypeVersion) {
        public String getInvocationPath() {
            return invocationPath;
        }
    }
}
