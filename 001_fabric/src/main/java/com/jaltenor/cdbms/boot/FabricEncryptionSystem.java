package com.jaltenor.cdbms.boot;

/**
 * Registration of the encryption schemes the server reads and writes with.
 */
public class FabricEncryptionSystem {
    private FabricEncryptionSystem() {
    }

    /**
     * Makes the legacy encryption scheme available, for reading data written with it.
     */
    public static void registerLegacyEncryption() {
        throw new UnsupportedOperationException("gap");
    }

    public static void unRegisterLegacyEncryption() {
        throw new UnsupportedOperationException("gap");
    }
}
