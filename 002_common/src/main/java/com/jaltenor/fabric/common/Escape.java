/*
 * Reversibly encodes strings so that only a chosen set of characters appears in the output, using
 * an escape character followed by lowercase hex. A character below 256 that is not allowed, or
 * that is the escape character itself, becomes the escape character plus two hex digits. A
 * character at 256 or above becomes two escape characters plus four hex digits. unescape reverses
 * this using the same escape character and the shared lookup tables.
 */
package com.jaltenor.fabric.common;

import java.util.HashMap;
import java.util.Map;

public class Escape {
    /**
     * Static tables map every byte value to its two-digit lowercase hex text and back; all
     * instances share them.
     */
    private static final Map<String, Integer> reverseHexCodes = new HashMap<>(256);
    private static final String[] hexCodes = new String[256];

    static {
        for (int i = 0; i < hexCodes.length; i++) {
            hexCodes[i] = String.format("%02x", i);
            reverseHexCodes.put(hexCodes[i], i);
        }
    }

    private final boolean[] valid = new boolean[256];
    private final char escapeChar;

    public Escape() {
        // Uses '@' as the escape character and lets ASCII letters, digits, '_' and '-' pass
        // through, so "a.b" becomes "a@2eb".
        this('@', true, "_-");
    }

    public Escape(char escapeChar, boolean alphaNumeric, String validChars) {
        this.escapeChar = escapeChar;
        if (alphaNumeric) {
            for (int i = 'a'; i <= 'z'; i++)
                valid[i] = true;
            for (int i = 'A'; i <= 'Z'; i++)
                valid[i] = true;
            for (int i = '0'; i <= '9'; i++)
                valid[i] = true;
        }

        if (validChars != null)
            validChars.chars().forEach(ch -> {
                if (ch < valid.length)
                    valid[ch] = true;
            });
    }

    public String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The escape character is always escaped, even when it is in the valid set, so every
            // escape character in the output starts an escape and unescape never has to guess.
            if (c == escapeChar || c >= hexCodes.length || !valid[c]) {
                sb.append(escapeChar);
                if (c >= hexCodes.length) {
                    sb.append(escapeChar);
                    // The high byte comes first, so '€' (0x20ac) becomes "@@20ac".
                    sb.append(hexCodes[c >> 8 & 0xff]);
                }
                sb.append(hexCodes[c & 0xff]);
            } else
                sb.append(c);
        }

        return sb.toString();
    }

    public String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == escapeChar) {
                // two chars are escaped
                if (s.charAt(i + 1) == escapeChar) {
                    // For "@@20ac" at i = 0, the pairs "20" and "ac" are read as the high and low
                    // bytes, giving 0x20ac. The i += 2 below then leaves i on the last digit, so
                    // the loop's increment moves past it.
                    int left = nextChar(s, ++i) & 0xff;
                    int right = nextChar(s, i += 2) & 0xff;
                    char decoded = (char) (left << 8 | right);
                    sb.append(decoded);
                } else {
                    // A single escape decodes the two hex digits after i, so "@2e" yields '.'.
                    sb.append(nextChar(s, i));
                }
                i += 2;
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    private static char nextChar(String s, int idx) {
        return find(s.substring(idx + 1, idx + 3));
    }

    private static char find(String s) {
        return (char) reverseHexCodes.get(s).intValue();
    }
}
