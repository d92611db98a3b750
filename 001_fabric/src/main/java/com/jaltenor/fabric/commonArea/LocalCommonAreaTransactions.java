package com.jaltenor.fabric.commonArea;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This node's open common-area transactions, by transaction id.
 */
public class LocalCommonAreaTransactions {
    private static final Map<String, Transaction> TRANSACTIONS = new ConcurrentHashMap<>();

    private LocalCommonAreaTransactions() {
    }

    /**
     * A common-area transaction as seen by its owner.
     */
    public interface Transaction {
        State getState();

        /**
         * The schema-qualified common table the transaction writes.
         */
        String getTable();
    }

    /**
     * State of a transaction, with the text shown to users.
     */
    public interface State {
        String friendlyText();

        /**
         * True while the transaction is committed but not yet applied on this node.
         */
        boolean isPending();
    }

    public static void register(String transactionId, Transaction transaction) {
        TRANSACTIONS.put(transactionId, transaction);
    }

    /**
     * The transaction, or null when it is not open on this node.
     */
    public static Transaction get(String transactionId) {
        return TRANSACTIONS.get(transactionId);
    }

    public static void remove(String transactionId) {
        TRANSACTIONS.remove(transactionId);
    }
}
