package com.jaltenor.cdbms.interfaces;

import com.jaltenor.cdbms.lut.DbInterface;
import com.jaltenor.fabric.common.Util;

import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers for interfaces defined by command parameters instead of by the project: a database
 * interface given by dbConnString and optionally name, dbDriver, dbUser, dbPasswordEncrypted (as in
 * the environments file).
 */
public final class InterfacesUtils {

    /** The property that makes the parameters a database interface of their own (a JDBC URL). */
    public static final String CONN_STRING = "dbConnString";

    private InterfacesUtils() {
    }

    /** Whether the parameters define an interface of their own. */
    public static boolean isInterfaceOnTheFly(Map<String, String> params) {
        return params.keySet().stream().anyMatch(k -> k.equalsIgnoreCase(CONN_STRING));
    }

    /** Builds the interface the parameters define, or null when they define none. */
    public static FabricInterface buildInterfaceOnTheFly(Map<String, String> params) throws Exception {
        if (!isInterfaceOnTheFly(params)) {
            return null;
        }
        Map<String, String> props = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        props.putAll(params);
        return new DbInterface(Util.def(props.get("name"), "on_the_fly"), props);
    }
}
