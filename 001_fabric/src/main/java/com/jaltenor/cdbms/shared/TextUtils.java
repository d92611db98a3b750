/*
 * Offers one static emptiness check that hands the string straight to Util.isEmpty.
 */
package com.jaltenor.cdbms.shared;

import com.jaltenor.fabric.common.Util;

/**
 * String checks.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * Null or "".
     */
    public static boolean isEmpty(String s) {
        return Util.isEmpty(s);
    }
}
