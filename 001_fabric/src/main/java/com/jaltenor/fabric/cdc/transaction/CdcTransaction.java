package com.jaltenor.fabric.cdc.transaction;

/**
 * A CDC transaction: the messages written between begin and commit are published together.
 */
public interface CdcTransaction {
    void begin();

    void write(CdcTransactionMessage message);

    void commit();

    void rollback();
}
