package com.jaltenor.cdbms.lut;

/**
 * Thrown when no LU type of the given name is deployed.
 */
public class LuTypeNotFoundException extends RuntimeException {

    public LuTypeNotFoundException(String luName) {
        super("LU type " + luName + " not found");
    }
}
