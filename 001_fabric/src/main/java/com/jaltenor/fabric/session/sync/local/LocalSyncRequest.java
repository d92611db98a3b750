/*
 * Holds the inputs of one local sync call: session, LU type, instance id, mode, timeout and user.
 * It also derives a key from the LU name and the instance id.
 */
package com.jaltenor.fabric.session.sync.local;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.sync.SyncRequest;

public class LocalSyncRequest implements SyncRequest {
    private final String iid;
    private final SyncMode mode;
    private final LUType luType;
    private final Integer timeout;
    private final String user;
    private final Session session;

    public LocalSyncRequest(Session session, LUType luType, String iid, SyncMode mode, Integer timeout, String user) {

        this.session = session;
        this.luType = luType;
        this.iid = iid;
        this.mode = mode;
        this.timeout = timeout;
        this.user = user;
    }

    @Override
    public String key() {
        // For example, luName "CUSTOMER" and iid "42" give the key "CUSTOMER_42". A null luType
        // throws NullPointerException here.
        return luType.luName + "_" + iid;
    }

    @Override
    public Integer timeout() {
        return timeout;
    }

    @Override
    public String user() {
        return user;
    }

    public LUType luType() {
        return luType;
    }

    public String iid() {
        return iid;
    }

    public SyncMode mode() {
        return mode;
    }

    public Session session() {
        return session;
    }

    @Override
    public String toString() {
        // The user and the session are left out of this text.
        return "LocalSyncRequest{" +
                "luType=" + luType.luName +
                ", iid='" + iid +
                ", mode=" + mode +
                ", timeout=" + timeout +
                '}';
    }
}
