package com.jaltenor.cdbms.FabricEncryption;

import com.jaltenor.cdbms.keys.MasterKeyManager;
import com.jaltenor.fabric.common.encryption.Encryption;

/**
 * Encrypts and decrypts the server's stored secrets (passwords in environments, tokens) with the
 * strongest active encryption type; the master keys are loaded from the system DB on first use.
 */
public class FabricEncryption {

    private FabricEncryption() {
    }

    public static String encrypt(String plainText) {
        MasterKeyManager.instance().load();
        return Encryption.encrypt(plainText);
    }

    public static String decrypt(String encrypted) {
        MasterKeyManager.instance().load();
        return Encryption.decrypt(encrypted);
    }

    /**
     * Encrypts a value unless it is already encrypted, in which case it is returned as it is.
     */
    public static String hide(String value) {
        return Encryption.isEncrypted(value) ? value : encrypt(value);
    }
}
