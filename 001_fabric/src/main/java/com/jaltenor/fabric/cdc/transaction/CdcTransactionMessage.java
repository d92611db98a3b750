/*
 * Carries one CDC message, built through the nested Builder and read by the publisher. The builder
 * collects the header fields and the CDC types, and each of its data overloads sets the payload
 * together with the republish flag and the more string. build copies the types into a read-only
 * set that keeps their order, so later builder calls do not change a message already built.
 */
package com.jaltenor.fabric.cdc.transaction;

import com.jaltenor.fabric.cdc.msgs.CdcDeleteTables;
import com.jaltenor.fabric.cdc.msgs.CdcSchema;
import com.jaltenor.fabric.cdc.msgs.CdcSchemaUpdate;
import com.jaltenor.fabric.fabricdb.datachange.TableDataChange;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One CDC message of an instance: its transaction, LU, instance id, the CDC types it goes to and
 * its payload (a row change, a schema, a schema update or a table delete).
 */
public class CdcTransactionMessage {
    private final String trxId;
    private final String lu;
    private final String iid;
    private final Set<String> cdcTypes;
    private final Object data;
    private final boolean republish;
    private final String more;

    private CdcTransactionMessage(Builder b) {
        this.trxId = b.trxId;
        this.lu = b.lu;
        this.iid = b.iid;
        // Copying into a new LinkedHashSet keeps the order in which the types were added and cuts
        // the link to the builder's set; the unmodifiable wrapper makes any change through
        // getCdcTypes throw.
        this.cdcTypes = Collections.unmodifiableSet(new LinkedHashSet<>(b.cdcTypes));
        this.data = b.data;
        this.republish = b.republish;
        this.more = b.more;
    }

    public String getTrxId() {
        return trxId;
    }

    public String getLu() {
        return lu;
    }

    public String getIid() {
        return iid;
    }

    public Set<String> getCdcTypes() {
        return cdcTypes;
    }

    /**
     * The payload: a {@link TableDataChange}, {@link CdcSchema}, {@link CdcSchemaUpdate} or
     * {@link CdcDeleteTables}.
     */
    public Object getData() {
        return data;
    }

    public boolean isRepublish() {
        return republish;
    }

    public String getMore() {
        return more;
    }

    @Override
    public String toString() {
        return "CdcTransactionMessage{trxId=" + trxId + ", lu=" + lu + ", iid=" + iid + ", cdcTypes=" + cdcTypes
                + ", republish=" + republish + ", more=" + more + ", data=" + data + "}";
    }

    /**
     * Builds a {@link CdcTransactionMessage}; the last data call sets the payload.
     */
    public static class Builder {
        private String trxId;
        private String lu;
        private String iid;
        private final Set<String> cdcTypes = new LinkedHashSet<>();
        private Object data;
        /**
         * Only payload sets republish and more, so the last data overload called decides them:
         * data(update) or data(delete) resets them to false and null even after data(change, true,
         * "x").
         */
        private boolean republish;
        private String more;

        public Builder trxId(String trxId) {
            this.trxId = trxId;
            return this;
        }

        public Builder lu(String lu) {
            this.lu = lu;
            return this;
        }

        public Builder iid(String iid) {
            this.iid = iid;
            return this;
        }

        public Builder addCdcType(String cdcType) {
            cdcTypes.add(cdcType);
            return this;
        }

        public Builder data(TableDataChange change, boolean republish, String more) {
            return payload(change, republish, more);
        }

        public Builder data(CdcSchema schema, boolean republish) {
            return payload(schema, republish, null);
        }

        public Builder data(CdcSchemaUpdate update) {
            return payload(update, false, null);
        }

        public Builder data(CdcDeleteTables delete) {
            return payload(delete, false, null);
        }

        private Builder payload(Object data, boolean republish, String more) {
            this.data = data;
            this.republish = republish;
            this.more = more;
            return this;
        }

        /**
         * Nothing is checked here. With no data call the payload is null, and with no addCdcType
         * call the type set is empty, so the message goes to no topic.
         */
        public CdcTransactionMessage build() {
            return new CdcTransactionMessage(this);
        }
    }
}
