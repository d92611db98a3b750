package com.jaltenor.cdbms.lut.map;

import com.jaltenor.cdbms.lut.FunctionDef;

import java.util.Collection;
import java.util.Map;

/**
 * A map object that calls an LU function. A function's result is one value, or for several
 * declared outputs an array, a list in their order or a map by their names.
 */
public class FunctionMapObject extends MapObject {

    /** The function's result as the array of its output values. */
    public static Object[] parseFunctionOutput(Object result, FunctionDef function) {
        int declared = function == null ? 0 : function.outputParams.params.size();
        if (result instanceof Object[] array) {
            return array;
        }
        if (declared > 1 && result instanceof Map<?, ?> byName) {
            return function.outputParams.params.stream().map(p -> byName.get(p.name)).toArray();
        }
        if (declared > 1 && result instanceof Collection<?> values) {
            return values.toArray();
        }
        return new Object[]{result};
    }
}
