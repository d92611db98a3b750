/*
 * Tracks output streams opened during a transaction, so that commit closes every stream still open
 * and rollback closes each one and also runs its cleanup callback. The expected order is
 * beginTransaction, then manage for each stream, then commit or rollback, and both reset the state
 * for the next transaction. Streams handed to manage outside a transaction are returned untouched.
 */
package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoTransaction;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TxOutputStreams implements IoTransaction {
    /**
     * Open managed streams keyed by an id from idGenerator, so each registration has its own entry
     * even when the same stream is passed twice.
     */
    private final Map<Long, ManagedOutputStream> streams = new ConcurrentHashMap<>();
    private final AtomicLong idGenerator = new AtomicLong();
    private boolean inTx = false;

    interface RollbackCleanup {
        void clean() throws Exception;
    }

    private class ManagedOutputStream {
        private final OutputStream out;
        private final RollbackCleanup rollbackCleanup;

        private ManagedOutputStream(OutputStream out, RollbackCleanup rollbackCleanup) {
            this.out = out;
            this.rollbackCleanup = rollbackCleanup;
        }
    }

    /**
     * Outside a transaction the caller gets the raw stream and no cleanup is recorded.
     */
    OutputStream manage(OutputStream out, RollbackCleanup rollbackCleanup) {
        if (!inTx) return out;
        long id = idGenerator.getAndIncrement();
        streams.put(id, new ManagedOutputStream(out, rollbackCleanup));
        return new FilterOutputStream(out) {
            @Override
            public void close() throws IOException {
                // A stream the caller closes before commit or rollback leaves the map, so its
                // cleanup does not run on rollback; after commit or rollback has cleared the map,
                // remove yields null and the stream is not closed a second time.
                if (streams.remove(id) != null) super.close();
            }
        };
    }

    @Override
    public boolean isTransactional() {
        return true;
    }

    @Override
    public void beginTransaction() {
        inTx = true;
    }

    @Override
    public void commit() {
        try {
            streams.forEach((id,mos) -> Util.safeClose(mos.out));
        } finally {
            // In finally so the flag and registry are reset even if closing a stream throws.
            inTx = false;
            streams.clear();
        }
    }

    @Override
    public void rollback() {
        try {
            streams.forEach((id,mos) -> {
                Util.safeClose(mos.out);
                Util.safeExecution(mos.rollbackCleanup::clean);
            });
        } finally {
            inTx = false;
            streams.clear();
        }
    }
}
