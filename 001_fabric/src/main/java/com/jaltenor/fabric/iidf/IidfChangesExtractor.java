/*
 * Accepts a type comparison result without storing it, and isChanged always returns false.
 */
package com.jaltenor.fabric.iidf;

import com.jaltenor.cdbms.utils.lutype.LUTypeCompareResult;

public class IidfChangesExtractor {
    public IidfChangesExtractor(LUTypeCompareResult compareResult) {
    }

    public boolean isChanged() {
        return false;
    }
}
