package com.jaltenor.cdbms.lut;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The web services of the deployed web-service LU types: each service is an LU function exposed at
 * an invocation path.
 */
public final class WebServiceManager {

    private WebServiceManager() {
    }

    public static Stream<InvocationContext> streamAll() {
        throw new UnsupportedOperationException("gap");
    }

    /** The LU types that serve at least one web service. */
    public static Set<LUType> luTypesInUse() {
        throw new UnsupportedOperationException("gap");
    }

    /** The versions of the web-service LU types that serve at least one web service. */
    public static Collection<Long> luTypeVersionsInUse() {
        throw new UnsupportedOperationException("gap");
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
