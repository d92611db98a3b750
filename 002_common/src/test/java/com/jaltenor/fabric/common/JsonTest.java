/*
 * Checks the shared Json converter in three ways. Whole numbers read back as Long unless
 * ONLY_DOUBLES is on. java.sql.Array and plain Iterable values write as JSON arrays. NaN is
 * refused unless SUPPORT_DOUBLE_NAN is given, and a Date writes as a UTC text and reads back
 * equal.
 */
package com.jaltenor.fabric.common;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JsonTest {
    @Test
    void mapRoundTripKeepsIntegralNumbersAsLong() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("i", 3);
        m.put("d", 2.5);
        m.put("list", List.of("a", 1));
        m.put("nested", Map.of("k", true));

        String json = Json.get().toJson(m);
        Map<String, Object> back = Json.get().fromJson(json);

        // The Integer 3 returns as 3L and the 1 inside the list as 1L, while 2.5 stays a Double.
        assertEquals(3L, back.get("i"));
        assertEquals(2.5, back.get("d"));
        assertEquals(List.of("a", 1L), back.get("list"));
        assertEquals(Map.of("k", true), back.get("nested"));
        // Under ONLY_DOUBLES the same text yields 3.0 for the key i.
        assertEquals(3.0, Json.get(Json.Feature.ONLY_DOUBLES).<Map<String, Object>>fromJson(json).get("i"));
    }

    @Test
    void sqlArrayAndPlainIterableSerializeAsJsonArrays() {
        // A proxy whose getArray returns {1, "x"} and whose other methods return null, so only
        // getArray's result can reach the output.
        java.sql.Array arr = (java.sql.Array) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{java.sql.Array.class},
                (p, method, args) -> method.getName().equals("getArray") ? new Object[]{1, "x"} : null);
        Iterable<Integer> it = () -> List.of(7, 8).iterator();

        assertEquals("[1,\"x\"]", Json.get().toJson(arr));
        assertEquals("{\"a\":[7,8]}", Json.get().toJson(Map.of("a", it)));
    }

    @Test
    void nanFailsUnlessSupportedAndDateRoundTripsInUtc() {
        assertThrows(IllegalArgumentException.class, () -> Json.get().toJson(Map.of("n", Double.NaN)));
        // With both features set, the key is written and its NaN value becomes null.
        assertEquals("{\"n\":null}", Json.get(Json.Feature.SUPPORT_DOUBLE_NAN, Json.Feature.SERIALIZE_NULLS).toJson(Map.of("n", Double.NaN)));

        // One day plus 3,723,456 ms, that is 1 h 2 min 3.456 s past the epoch's next day, which
        // gives the UTC text 1970-01-02 01:02:03.456.
        Date d = new Date(86_400_000L + 3_723_456L);
        String json = Json.get().toJson(d);
        assertEquals("\"1970-01-02 01:02:03.456\"", json);
        assertEquals(d, Json.get().fromJson(json, Date.class));
    }
}
