package com.jaltenor.fabric.cdc.transaction;

import com.jaltenor.fabric.common.stats.Stats;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A CDC transaction that keeps its messages until commit hands them, in write order, to the
 * publisher; rollback drops them, so nothing of a rolled-back transaction is sent.
 */
public class BufferedCdcTransaction implements CdcTransaction {
    private final Consumer<List<CdcTransactionMessage>> publisher;
    private List<CdcTransactionMessage> messages;

    public BufferedCdcTransaction(Consumer<List<CdcTransactionMessage>> publisher) {
        this.publisher = publisher;
    }

    @Override
    public synchronized void begin() {
        if (messages != null) {
            throw new IllegalStateException("The CDC transaction has begun already");
        }
        messages = new ArrayList<>();
        Stats.cdcOpenTransactions.hit();
    }

    @Override
    public synchronized void write(CdcTransactionMessage message) {
        assertOpen();
        messages.add(message);
    }

    /**
     * Publishes the messages; a failing publish counts as a failed transaction and is rethrown.
     */
    @Override
    public synchronized void commit() {
        assertOpen();
        List<CdcTransactionMessage> toSend = messages;
        messages = null;
        Stats.Duration wait = Stats.start();
        try {
            if (!toSend.isEmpty()) {
                publisher.accept(toSend);
            }
            Stats.cdcClosedTransactions.hit();
        } catch (RuntimeException e) {
            Stats.cdcFailedTx.hit();
            throw e;
        } finally {
            wait.done(Stats.cdcWaitTime);
        }
    }

    @Override
    public synchronized void rollback() {
        assertOpen();
        messages = null;
        Stats.cdcClosedTransactions.hit();
    }

    private void assertOpen() {
        if (messages == null) {
            throw new IllegalStateException("The CDC transaction is not open");
        }
    }
}
