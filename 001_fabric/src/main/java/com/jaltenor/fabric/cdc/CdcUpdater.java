/*
 * CDC updater contract plus factories for updaters and transaction messages. instance() checks
 * that a named LU is a CDC LU, and nop() gives a do-nothing variant. The transaction methods throw
 * UnsupportedOperationException unless an implementation overrides them, and hasActiveTx reports
 * false. The builder fills in a fresh transaction id and the LU's CDC types when the caller gave
 * none.
 */
package com.jaltenor.fabric.cdc;

import com.jaltenor.cdbms.utils.LuTypeUtils;
import com.jaltenor.fabric.cdc.msgs.CdcDeleteTables;
import com.jaltenor.fabric.cdc.msgs.CdcSchema;
import com.jaltenor.fabric.cdc.msgs.CdcSchemaUpdate;
import com.jaltenor.fabric.cdc.transaction.CdcTransactionMessage;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.datachange.TableDataChange;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.sql.SchemaMetadata;

import java.util.HashSet;
import java.util.Set;

public interface CdcUpdater extends CdcSender {
    static CdcUpdater nop() {
        return NoOpCdcUpdater.instance();
    }

    static CdcUpdater instance(final FabricSession session, final String lu) {
        // An empty LU name skips the CDC check; a non-CDC LU name throws.
        if (!Util.isEmpty(lu) && !LuTypeUtils.isCdcLu(lu)) {
            throw IllegalCdcStateException.luNotFound(lu);
        }

        // Each call creates a new state-aware updater bound to the session.
        return new StateAwareCdcUpdater(session);
    }

    void addTrigger(String table, String trigger);

    void removeTrigger(String table, String trigger);

    void removeTriggers(String table);

    static MessageBuilder builder() {
        CdcTransactionMessage.Builder msgBuilder = new CdcTransactionMessage.Builder();
        // Single-element arrays let the anonymous builder update state captured from these
        // effectively final locals.
        final int[] cdcTypes = {0};
        final String[] lu = new String[1];
        final String[] id = {null};

        return new MessageBuilder() {
            @Override
            public MessageBuilder txId(String txId) {
                id[0] = txId;
                msgBuilder.trxId(txId);
                return this;
            }

            @Override
            public MessageBuilder lu(String value) {
                lu[0] = value;
                msgBuilder.lu(value);
                return this;
            }

            @Override
            public MessageBuilder iid(String value) {
                msgBuilder.iid(value);
                return this;
            }

            @Override
            public MessageBuilder cdcTypes(Set<String> value) {
                value.forEach(msgBuilder::addCdcType);
                // Stores the size, so an empty set counts like no call and build() falls back to
                // metadata types.
                cdcTypes[0] = value.size();
                return this;
            }

            @Override
            public MessageBuilder message(TableDataChange value, boolean republish, String more) {
                msgBuilder.data(value, republish, more);
                return this;
            }

            @Override
            public MessageBuilder message(CdcSchema value, boolean republish) {
                msgBuilder.data(value, republish);
                return this;
            }

            @Override
            public MessageBuilder message(CdcSchemaUpdate value) {
                msgBuilder.data(value);
                return this;
            }

            @Override
            public MessageBuilder message(CdcDeleteTables value) {
                msgBuilder.data(value);
                return this;
            }

            @Override
            public CdcTransactionMessage build() {
                if (id[0] == null) {
                    // Each message built without txId gets a fresh random id.
                    msgBuilder.trxId(Util.fastUUID().toString());
                }
                if (cdcTypes[0] == 0) {
                    // Adds the metadata types for the LU last passed to lu(), with an empty
                    // HashSet given to Util.def as the default. E.g. cdcTypes({X}) adds only X and
                    // skips this lookup.
                    Util.def(SchemaMetadata.instance().cdcTypes(lu[0]), new HashSet<String>()).forEach(msgBuilder::addCdcType);
                }
                return msgBuilder.build();
            }
        };
    }

    default void begin() {
        throw new UnsupportedOperationException();
    }

    @Override
    default void send(CdcTransactionMessage message) {
        throw new UnsupportedOperationException();
    }

    default void commit() {
        throw new UnsupportedOperationException();
    }

    default void rollback() {
        throw new UnsupportedOperationException();
    }

    default boolean hasActiveTx() {
        // Defaults to false, so CdcAsyncSender calls begin() before each send unless an
        // implementation tracks state.
        return false;
    }

    interface MessageBuilder {
        MessageBuilder txId(String txId);

        MessageBuilder lu(String value);

        MessageBuilder iid(String value);

        MessageBuilder cdcTypes(Set<String> value);

        CdcUpdater.MessageBuilder message(TableDataChange value, boolean republish, String more);

        MessageBuilder message(CdcSchema value, boolean republish);

        MessageBuilder message(CdcSchemaUpdate value);

        MessageBuilder message(CdcDeleteTables value);

        CdcTransactionMessage build();
    }
}
