package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.VirtualMap;
import com.jaltenor.fabric.common.io.IoCommand;

import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * Implements a Row which delegates all column access to a lambda
 */
public class IoVirtualRow extends VirtualMap.VirtualRow<String, Object> implements IoCommand.Row {

    /**
     * Receives a column index. The key map translates each label into that index.
     */
    private final IntFunction<Object> cell;

    public IoVirtualRow(IntFunction<Object> cell, Map<String, Integer> keys) {
        super(keys);
        this.cell = cell;
    }

    /**
     * @deprecated Use the non-supplier based {@link #factory(Iterable)} method instead.
     */
    @Deprecated
    public static Supplier<IoCommand.Row> factory(IntFunction<Object> cell, Iterable<String> keys) {
        // Builds a new key map for every row it supplies.
        return () -> new IoVirtualRow(cell, keyMap(keys));
    }

    /**
     * Creates a new factory. Example usage:<code>
     * Function&lt;IntFunction&lt;Object&gt;, Row&gt; factory = IoVirtualRow.factory(labels);
     * return () -> factory.apply(i -> row[i]);</code>
     * <p>
     * The advantage here is that the same key map will be used for all the rows (instead of creating a new one for each row
     * as when using {@link #factory(IntFunction, Iterable)}
     *
     * @param keys Column labels for the desired {@link IoCommand.Row}.
     * @return a function that accepts the cell-accessing lambda and returns a Row using that lambda.
     */
    public static Function<IntFunction<Object>, IoCommand.Row> factory(Iterable<String> keys) {
        // The key map is built once here and shared by every row the returned function creates.
        Map<String, Integer> km = keyMap(keys);
        return cell -> new IoVirtualRow(cell, km);
    }

    @Override
    protected Object columnAt(int i) {
        // Every access calls the lambda again, so a value reflects what the lambda reads at that
        // moment rather than a stored copy.
        return cell.apply(i);
    }
}
