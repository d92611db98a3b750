package com.jaltenor.cdbms.finder;

/**
 * Writes the finder rows of one LU that a sync produces.
 */
public class WriteProcedure {
    private final String luName;

    public WriteProcedure(String luName) {
        this.luName = luName;
    }
}
