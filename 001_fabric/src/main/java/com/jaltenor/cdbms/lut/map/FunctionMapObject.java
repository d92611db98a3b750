package com.jaltenor.cdbms.lut.map;

import com.jaltenor.cdbms.lut.FunctionDef;

/**
 * A map object that calls an LU function.
 */
public class FunctionMapObject extends MapObject {

    /** The function's result as the array of its output values. */
    public static Object[] parseFunctionOutput(Object result, FunctionDef function) {
        throw new UnsupportedOperationException("gap");
    }
}
