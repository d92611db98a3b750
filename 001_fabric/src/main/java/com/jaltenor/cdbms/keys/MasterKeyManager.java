package com.jaltenor.cdbms.keys;

/**
 * Activates new master keys and reloads them on every node in two phases: phase 1 re-encrypts
 * with the new key, phase 2 switches to it.
 */
public class MasterKeyManager {
    private static final MasterKeyManager INSTANCE = new MasterKeyManager();

    private MasterKeyManager() {
    }

    public static MasterKeyManager instance() {
        return INSTANCE;
    }

    /**
     * Generates a key with the generator type, stores it with the store type under the name and
     * makes it the active key; the remote IP, user and version are recorded with it.
     */
    public void activateNewKey(String generatorType, String storeType, String name, String args, String remoteIp,
                               String user, String version) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Reloads the keys and returns how many items were reloaded.
     */
    public int reloadPhase1() {
        throw new UnsupportedOperationException("gap");
    }

    public void reloadPhase2(boolean activate) {
        throw new UnsupportedOperationException("gap");
    }
}
