/*
 * Turns captured table changes of a session into CDC messages and writes them into one transaction
 * at a time. addTrigger registers a callback on the session connection for each CDC table of an
 * LU, and each change goes through subscribe to the sender. The sender is this object, whose send
 * writes into the current transaction. When the configured queue size is positive, the sender is
 * instead a CdcAsyncSender wrapped around this object. The atomic reference holds the open
 * transaction: begin installs it, and commit and rollback flush the sender, finish the transaction
 * and clear the reference.
 */
package com.jaltenor.fabric.cdc;

import com.jaltenor.fabric.cdc.transaction.CdcTransaction;
import com.jaltenor.fabric.cdc.transaction.CdcTransactionMessage;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.fabricdb.datachange.TableDataChange;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.sql.SchemaMetadata;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class FabricCdcUpdater implements CdcUpdater {
    private static final Log LOG = Log.a(FabricCdcUpdater.class);

    public static final String CDC_MORE = "cdc_more_data";
    final FabricSession session;
    private final Supplier<CdcTransaction> txFactory;
    private final Consumer<CdcTransactionMessage> noTxPublisher;
    /**
     * Holds the open transaction, or null when none is open; hasActiveTx is only this null check.
     */
    private final AtomicReference<CdcTransaction> transaction = new AtomicReference<>();
    private final CdcSender sender;
    /**
     * Loaded once for the class; the async sender reads the queue size again through the supplier
     * passed to it.
     */
    private static final CdcConfig config = Configurator.load(CdcConfig.class);

    public FabricCdcUpdater(FabricSession session, Supplier<CdcTransaction> txFactory,
                            Consumer<CdcTransactionMessage> noTxPublisher) {
        this.session = session;
        this.txFactory = txFactory;
        this.noTxPublisher = noTxPublisher;
        // With a queue size of 0 or less no async sender is made, and subscribe calls this
        // object's send on the caller's thread.
        if (config.ASYNC_HANDLER_QUEUE_SIZE > 0) {
            this.sender = new CdcAsyncSender(() -> config.ASYNC_HANDLER_QUEUE_SIZE, this);
        } else {
            this.sender = this;
        }
    }

    @Override
    public void begin() {
        if (transaction.compareAndSet(null, txFactory.get())) {
            transaction().begin();
        }
    }

    @Override
    public void commit() {
        // Commit with no open transaction does nothing, whereas rollback throws in that case.
        if (hasActiveTx()) {
            // The sender is flushed first, so anything it still holds is handed on while the
            // transaction is open.
            sender.flush();
            transaction().commit();
            transaction.set(null);
        }
    }

    @Override
    public void rollback() {
        if (!hasActiveTx()) {
            throw new IllegalStateException("No active transaction found");
        }
        try {
            sender.flush();
            transaction().rollback();
        } finally {
            // The reference is cleared even if flush or rollback throws, so a later begin can open
            // a new transaction.
            transaction.set(null);
        }
    }

    @Override
    public void addTrigger(String lu, String trnUid) {
        // Read once here and captured by every callback, so later scope changes don't reach
        // triggers already added.
        String more = session.scope().string(CDC_MORE);
        SchemaMetadata.instance().getCdcTables(lu).forEach(table -> {
            try {
                session.connection().addTrigger("", lu, table, tblDataChange -> subscribe(tblDataChange, lu, trnUid, more));
            } catch (Exception e) {
                // On failure, any existing trigger for the table is removed and the add is retried
                // once; a second failure propagates out of forEach.
                LOG.warn("Unexpected issue: {}, adding trigger forcefully", e.getMessage());
                session.connection().removeTrigger("", lu, table);
                session.connection().addTrigger("", lu, table, tblDataChange -> subscribe(tblDataChange, lu, trnUid, more));
            }
        });
    }


    @Override
    public void removeTrigger(String lu, String trnUid) {
        Set<String> luCdcTables = SchemaMetadata.instance().getCdcTables(lu);
        if (luCdcTables == null) {
            return;
        }

        luCdcTables.forEach(table ->
                session.connection().removeTrigger("", lu, table)
        );
    }

    @Override
    public void removeTriggers(String lu) {
        session.connection().removeTriggers(lu);
    }

    @Override
    public void send(CdcTransactionMessage msg) {
        if (!hasActiveTx()) {
            begin();
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("About to send cdc msg ({})", msg);
        }

        if (hasActiveTx()) {
            transaction().write(msg);
        } else {
            noTxPublisher.accept(msg);
        }
    }

    @Override
    public boolean hasActiveTx() {
        return transaction() != null;
    }

    public void subscribe(TableDataChange tblDataChange, String lu, String trnUid, String more) {
        String iid = session.connection().iid(lu);
        sender.send(CdcUpdater.builder().txId(trnUid).lu(lu).iid(iid).
                message(tblDataChange, false, more).build());
    }

    private CdcTransaction transaction() {
        return transaction.get();
    }
}
