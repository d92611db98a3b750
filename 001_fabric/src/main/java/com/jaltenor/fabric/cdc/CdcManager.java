package com.jaltenor.fabric.cdc;

import com.jaltenor.fabric.cdc.transaction.CdcTransaction;
import com.jaltenor.fabric.cdc.transaction.CdcTransactionMessage;

/**
 * The node's CDC publisher: opens CDC transactions and publishes messages sent outside one.
 */
public class CdcManager {

    /**
     * Creates the node's manager; called once at boot.
     */
    public static void init() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The node's manager.
     */
    public static CdcManager instance() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Stops publishing and releases the transport.
     */
    public void shutdown() {
        throw new UnsupportedOperationException("gap");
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
