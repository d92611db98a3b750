package com.jaltenor.fabric.parser;

/**
 * Text helpers of the parser.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Removes every leading and trailing occurrence of the given strings, e.g. strip("%READ%", "%")
     * gives "READ". Null stays null.
     */
    public static String strip(String s, String... chars) {
        if (s == null || chars == null) {
            return s;
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            for (String c : chars) {
                if (c == null || c.isEmpty()) {
                    continue;
                }
                if (s.startsWith(c)) {
                    s = s.substring(c.length());
                    changed = true;
                }
                if (s.endsWith(c)) {
                    s = s.substring(0, s.length() - c.length());
                    changed = true;
                }
            }
        }
        return s;
    }
}
