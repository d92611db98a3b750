/*
 * Transaction modes; getName yields the lower-case form used as the TRANSACTION_MODE default.
 */
package com.jaltenor.fabric.common.io.basic.pubsub;

public enum TransactionMode {
    ASYNC,
    BROKER,
    IGNORE;

    public String getName() {
        return name().toLowerCase();
    }
}
