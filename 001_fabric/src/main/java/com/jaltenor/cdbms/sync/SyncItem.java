package com.jaltenor.cdbms.sync;

import com.jaltenor.cdbms.shared.Utils;

/**
 * One sync in progress on a session: the schema and the instance id.
 */
public class SyncItem {
    private final String schema;
    private final String iid;

    public SyncItem(String schema, String iid) {
        this.schema = schema;
        this.iid = iid;
    }

    public String getSchema() {
        return schema;
    }

    public String getIid() {
        return iid;
    }

    /**
     * True when the schema is the common (reference) area.
     */
    public boolean isCommonArea() {
        return Utils.isReference(schema);
    }

    @Override
    public String toString() {
        return schema + "." + iid;
    }
}
