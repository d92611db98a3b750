package com.jaltenor.cdbms.shared.logging;

/**
 * Names used in user-facing messages.
 */
public final class NameProperties {

    private NameProperties() {
    }

    /**
     * The server's name as shown to users.
     */
    public static String getProductName() {
        return "Fabric";
    }
}
