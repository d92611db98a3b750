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
    }

    /**
     * State of a transaction, with the text shown to users.
     */
    public interface State {
        String friendlyText();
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
