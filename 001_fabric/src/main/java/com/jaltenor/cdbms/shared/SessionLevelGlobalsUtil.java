package com.jaltenor.cdbms.shared;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.FabricSession;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * LU globals overridden on a session with SET: validation, resolution against the cluster-wide
 * values, and the stored effective status.
 */
public final class SessionLevelGlobalsUtil {

    private SessionLevelGlobalsUtil() {
    }

    /**
     * Throws when the global may not be changed on the session.
     */
    public static void validateGlobalChangeOnSet(String key, String lu, FabricSession session) {
        if (Util.isEmpty(lu) ? definingTypes(key).isEmpty() : !LUTypeFactoryImpl.getInstance().getTypeByName(lu).ludbGlobals.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is neither a session option nor a global of %s", key, Util.isEmpty(lu) ? "any LU" : "LU " + lu));
        }
    }

    /**
     * The session value of a global, or its global value when the session did not set it.
     */
    public static String readFromGlobalOrSessionValue(String key, LUType lu, FabricSession session) {
        String value = session.scope().string(lu == null ? key : lu.luName + "." + key);
        if (value == null && lu != null) {
            value = session.scope().string(key);
        }
        if (value != null) {
            return value;
        }
        List<LUType> types = lu == null ? definingTypes(key) : List.of(lu);
        return types.isEmpty() ? null : types.get(0).ludbGlobals.get(key);
    }

    /**
     * Rows {key, value} of the globals in effect for the session, but for those set on the
     * session as "lu.key" (the session's own settings list them).
     */
    public static List<Object[]> globalStatus(FabricSession session) {
        List<Object[]> rows = new ArrayList<>();
        for (String luName : LUTypeFactoryImpl.getInstance().getTypesName()) {
            LUType lu = LUTypeFactoryImpl.getInstance().getTypeByName(luName);
            new TreeSet<>(lu.ludbGlobals.keySet()).stream().filter(k -> !session.scope().contains(luName + "." + k))
                    .forEach(k -> rows.add(new Object[]{luName + "." + k, readFromGlobalOrSessionValue(k, lu, session)}));
        }
        return rows;
    }

    /**
     * The stored form of an effective-globals status with no entries.
     */
    public static String emptySessionGlobalStatus() {
        return "{}";
    }

    private static List<LUType> definingTypes(String key) {
        return LUTypeFactoryImpl.getInstance().getTypesName().stream().map(LUTypeFactoryImpl.getInstance()::getTypeByName)
                .filter(lu -> lu.ludbGlobals.containsKey(key)).toList();
    }
}
