/*
 * Behaves like its parent, except that send drops every message while CdcUtil.isPublishAllowed is
 * false for the session. Triggers, begin, commit and rollback are unchanged.
 */
package com.jaltenor.fabric.cdc;

import com.jaltenor.fabric.cdc.transaction.CdcTransaction;
import com.jaltenor.fabric.cdc.transaction.CdcTransactionMessage;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.session.FabricSession;

import java.util.function.Consumer;
import java.util.function.Supplier;

final class StateAwareCdcUpdater extends FabricCdcUpdater {
    private static final Log log = Log.a(StateAwareCdcUpdater.class);

    /**
     * Wires transaction creation and no-transaction publishing to the CdcManager singleton.
     */
    public StateAwareCdcUpdater(FabricSession session) {
        this(session, CdcManager.instance()::createTransaction, CdcManager.instance()::publish);
    }

    public StateAwareCdcUpdater(FabricSession session, Supplier<CdcTransaction> txFactory,
                                Consumer<CdcTransactionMessage> noTxPublisher) {
        super(session, txFactory, noTxPublisher);
    }

    @Override
    public void send(CdcTransactionMessage message) {
        // When publishing is off, the message is dropped before the parent's send runs, so no
        // transaction is opened for it.
        if (isOn()) {
            super.send(message);
        }
    }

    private boolean isOn() {
        if (CdcUtil.isPublishAllowed(session)) {
            return true;
        }
        log.debug("Ignoring due to CDC_PUBLISH is OFF");
        return false;
    }
}
