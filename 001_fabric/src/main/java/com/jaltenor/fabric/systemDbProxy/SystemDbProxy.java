/*
 * Hands out JDBC statements over the internal db. Outside a transaction each statement gets a
 * fresh IoSession from InternalDb. Once beginTransaction has run, all statements share the one
 * transaction session. That session is wrapped so that closing a statement leaves it open. commit
 * and rollback need a prior begin, and close releases the shared session.
 */
package com.jaltenor.fabric.systemDbProxy;

import com.jaltenor.cdbms.shared.utils.Action;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.IoSessionDelegate;
import com.jaltenor.fabric.common.io.IoTransaction;
import com.jaltenor.internalDb.InternalDb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

public class SystemDbProxy implements AutoCloseable {
    // The Fabric system db session used in a transaction.
    // Don't create this when not in transaction.
    private IoSession systemDbTrxSession = null;
    /**
     * Set by the first beginTransaction and never cleared here, not even by commit, rollback or
     * close.
     */
    private AtomicBoolean isTrx = new AtomicBoolean(false);
    /**
     * Package-visible callback; it is stored here but not invoked by this class.
     */
    final Action turnOff;

    public SystemDbProxy(Action turnOff) {
        this.turnOff = turnOff;
    }

    public Statement createStatement() {
        // The no-op close keeps a statement from ending the shared transaction session; outside a
        // transaction the statement gets its own fresh session.
        return new SystemDbProxyStatement(systemDbTrxSession != null ?
                new IoSessionDelegate(systemDbTrxSession) {
                    public void close() {
                    }
                } : InternalDb.instance.getIoSession(), this);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return new SystemDbProxyPreparedStatement(sql, systemDbTrxSession != null ?
                new IoSessionDelegate(systemDbTrxSession) {
                    public void close() {
                    }
                } : InternalDb.instance.getIoSession(), this);
    }

    public void commit() {
        if (isTrx.get()) {
            // The cast requires the transaction session to implement IoTransaction.
            Util.rte(((IoTransaction) systemDbTrxSession)::commit);
            return;
        }
        // Reached only when beginTransaction has never been called on this proxy.
        throw new RuntimeException("Not in transaction");
    }

    public void beginTransaction() {
        // compareAndSet keeps the first session for a second begin: an open transaction goes on,
        // after a commit or rollback a new one begins on it.
        if (isTrx.compareAndSet(false, true)) {
            systemDbTrxSession = InternalDb.instance.getIoSession();
        }
        Util.rte(((IoTransaction) systemDbTrxSession)::beginTransaction);
    }

    public void rollback() {
        if (isTrx.get()) {
            Util.rte(((IoTransaction) systemDbTrxSession)::rollback);
            return;
        }
        throw new RuntimeException("Not in transaction");
    }

    public boolean isTransaction(){
        return isTrx.get();
    }

    @Override
    public void close() throws Exception {
            Util.safeClose(systemDbTrxSession);
            // Clearing the field sends later statements back to fresh sessions, since
            // createStatement checks it for null.
            systemDbTrxSession=null;
    }
}
