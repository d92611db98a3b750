package com.jaltenor.cdbms.utils.lutype;

import com.jaltenor.cdbms.lut.LUType;

/**
 * The comparison of two versions of an LU type, from which the deploy derives what changed.
 */
public class LUTypeCompareResult {

    private final LUType previous;
    private final LUType current;

    public LUTypeCompareResult(LUType previous, LUType current) {
        this.previous = previous;
        this.current = current;
    }

    public LUType getPrevious() {
        return previous;
    }

    public LUType getCurrent() {
        return current;
    }
}
