package com.jaltenor.cdbms.utils;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.utils.lutype.LUTypeCompareResult;

/**
 * Helpers over deployed LU types.
 */
public final class LuTypeUtils {

    private LuTypeUtils() {
    }

    /** Whether the LU has tables indexed for change data capture. */
    public static boolean isCdcLu(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    /** The differences between two versions of an LU type. */
    public static LUTypeCompareResult compare(LUType previous, LUType current) {
        throw new UnsupportedOperationException("gap");
    }
}
