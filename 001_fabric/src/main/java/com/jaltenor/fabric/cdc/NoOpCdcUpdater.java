/*
 * Single shared CdcUpdater whose overridden transaction, send and trigger methods all return
 * without doing anything.
 */
package com.jaltenor.fabric.cdc;

import com.jaltenor.fabric.cdc.transaction.CdcTransactionMessage;

class NoOpCdcUpdater implements CdcUpdater {
    /**
     * Private, so instance() always hands out the same object.
     */
    private NoOpCdcUpdater() {
    }

    private static final CdcUpdater instance = new NoOpCdcUpdater();

    static public CdcUpdater instance() {
        return instance;
    }

    @Override
    public void addTrigger(String lu, String trnUid) {
    }

    @Override
    public void begin() {
    }

    @Override
    public void commit() {
    }

    @Override
    public void rollback() {
    }

    @Override
    public void send(CdcTransactionMessage message) {
    }

    @Override
    public void removeTrigger(String lu, String trnUid) {
    }

    @Override
    public void removeTriggers(String lu) {
    }

}
