package com.jaltenor.cdbms.utils;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.cdbms.utils.lutype.LUTypeCompareResult;

/**
 * Helpers over deployed LU types.
 */
public final class LuTypeUtils {

    private LuTypeUtils() {
    }

    /** Whether the LU has tables indexed for change data capture. */
    public static boolean isCdcLu(String luName) {
        return LUTypeFactoryImpl.getInstance().getTypeByName(luName).ludbObjects.values().stream().anyMatch(LudbObject::isCdc);
    }

    /** The differences between two versions of an LU type. */
    public static LUTypeCompareResult compare(LUType previous, LUType current) {
        return new LUTypeCompareResult(previous, current);
    }
}
