/*
 * One shared instance holds a concurrent map from thread id to HttpTransaction, so code on any
 * thread can look up or drop its own entry; get returns null for a thread that has none.
 */
package net.zalvovan.crash.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The HTTP transaction in progress on each thread, by thread id, that the monitoring streams
 * report into.
 */
class TransactionRegistry {
    private static final TransactionRegistry instance = new TransactionRegistry();

    /**
     * ConcurrentHashMap lets different threads read and remove entries at the same time without
     * extra locking.
     */
    private final Map<Long, HttpTransaction> transactions = new ConcurrentHashMap<>();

    static TransactionRegistry getInstance() {
        return instance;
    }

    HttpTransaction get(long threadId) {
        return transactions.get(threadId);
    }

    void remove(long threadId) {
        transactions.remove(threadId);
    }
}
