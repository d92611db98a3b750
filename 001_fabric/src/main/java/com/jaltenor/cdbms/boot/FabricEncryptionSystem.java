package com.jaltenor.cdbms.boot;

import com.jaltenor.fabric.common.encryption.Encryption;
import com.jaltenor.legacy.LegacyRijndael256;

/**
 * Registration of the encryption schemes the server reads and writes with.
 */
public class FabricEncryptionSystem {
    private FabricEncryptionSystem() {
    }

    /**
     * Makes the legacy encryption scheme available, for reading data written with it.
     */
    public static synchronized void registerLegacyEncryption() {
        if (!Encryption.Type.LEGACY_RIJNDEAL256.isActive()) {
            Encryption.Type.LEGACY_RIJNDEAL256.overrideEncryptionProvider(new LegacyRijndael256());
        }
    }

    public static synchronized void unRegisterLegacyEncryption() {
        Encryption.Type.LEGACY_RIJNDEAL256.deactivate();
    }
}
