package com.jaltenor.fabric.cdc;

import com.jaltenor.fabric.cdc.transaction.CdcTransaction;
import com.jaltenor.fabric.cdc.transaction.CdcTransactionMessage;

/**
 * The node's CDC publisher: opens CDC transactions and publishes messages sent outside one.
 */
public class CdcManager {
    private static volatile CdcManager instance;

    private CdcManager() {
    }

    /**
     * Creates the node's manager; called once at boot.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new CdcManager();
        }
    }

    /**
     * The node's manager; throws before {@link #init()}.
     */
    public static CdcManager instance() {
        CdcManager m = instance;
        if (m == null) {
            throw new IllegalStateException("The CDC manager is not initialized");
        }
        return m;
    }

    /**
     * Stops publishing: the node has no manager until the next {@link #init()}.
     */
    public void shutdown() {
        synchronized (CdcManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * Opens a new CDC transaction.
     */
    public CdcTransaction createTransaction() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Publishes one message with no transaction.
     */
    public void publish(CdcTransactionMessage message) {
        throw new UnsupportedOperationException("gap");
    }
}
