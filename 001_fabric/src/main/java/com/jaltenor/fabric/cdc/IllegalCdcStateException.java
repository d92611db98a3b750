/*
 * Exception for an LU without CDC enabled; only luNotFound builds it, appending the LU name to a
 * fixed message.
 */
package com.jaltenor.fabric.cdc;

class IllegalCdcStateException extends IllegalStateException {
    private static final String notFound = "CDC is not enabled for lu";

    private IllegalCdcStateException(String msg){
        super(msg);
    }
    static IllegalCdcStateException luNotFound(String lu) {
        return new IllegalCdcStateException(notFound + " " + lu);
    }

}
