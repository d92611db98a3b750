/*
 * Lowercases strings with English rules and caches results in a fixed table holding one pair per
 * slot; a new string whose hash lands on a taken slot replaces the old pair.
 */
package com.jaltenor.fabric.common;

import java.util.Locale;
import java.util.function.UnaryOperator;

public class ToLowerCase implements UnaryOperator<String> {
    private final String[][] cache;
    private final int mask;

    /**
     * size should be a power of two, e.g. 1024 gives mask 1023, so the masked hash covers every
     * slot.
     */
    public ToLowerCase(int size) {
        this.mask = size - 1;
        cache = new String[size][];
    }

    @Override
    public String apply(String s) {
        if (s.length() > 64)  // long strings bypass the cache
            return s.toLowerCase(Locale.ENGLISH);
        int v = s.hashCode() & mask;
        String[] c = cache[v];
        if (c != null && c[0].equals(s))
            return c[1];
        String lc = s.toLowerCase(Locale.ENGLISH);
        c = new String[] {s, lc};
        cache[v] = c;
        return lc;
    }
}
