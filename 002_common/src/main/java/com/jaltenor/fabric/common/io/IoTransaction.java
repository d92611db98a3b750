/*
 * Transaction contract. The commit order defaults to COMMIT_ORDER_WRITE (10), and commitOrder(int)
 * throws unless an implementation overrides it.
 */
package com.jaltenor.fabric.common.io;

public interface IoTransaction {

    boolean isTransactional() throws Exception;

    void beginTransaction() throws Exception;

    void commit() throws Exception;

    void rollback() throws Exception;

    int COMMIT_ORDER_WRITE = 10;
    int COMMIT_ORDER_READ = 0;


    default int commitOrder() {
        return IoTransaction.COMMIT_ORDER_WRITE;
    }

    default void commitOrder(final int order) {
       throw new UnsupportedOperationException();
    }
}
