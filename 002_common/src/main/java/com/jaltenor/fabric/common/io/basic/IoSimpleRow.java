package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.VirtualMap;
import com.jaltenor.fabric.common.io.IoCommand;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public class IoSimpleRow extends VirtualMap.MutableRow<String, Object> implements IoCommand.Row {

    public IoSimpleRow(Object[] values, Map<String, Integer> keys) {
        super(values, keys);
    }

    public static Function<Object[], IoCommand.Row> factory(Iterable<String> keys) {
        Map<String, Integer> km = new LinkedHashMap<>();
        // The key map is filled on the first row and shared by all later rows
        return vs -> {
            // If keys is empty the map stays empty, so the fill is attempted again for every row.
            if (km.isEmpty())
                keyMap(keys, km);
            return new IoSimpleRow(vs, km);
        };
    }
}
