/*
 * Sink for CDC transaction messages; flush does nothing by default.
 */
package com.jaltenor.fabric.cdc;

import com.jaltenor.fabric.cdc.transaction.CdcTransactionMessage;

interface CdcSender {
    void send(CdcTransactionMessage message);

    default void flush() {
    }
}
