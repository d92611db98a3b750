/*
 * Holds the inputs of one remote sync: the session, LU name, iid, data center name and timeout. It
 * takes the user from the session's auth name and builds a key by joining the LU name and iid with
 * an underscore.
 */
package com.jaltenor.fabric.session.sync.remote;

import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.sync.SyncRequest;

public class RemoteSyncRequest implements SyncRequest {

    private final String luName;
    private final String iid;
    private final String dcName;
    private final FabricSession session;
    /**
     * Returned as passed by timeout(); it may be null since it is a boxed Integer.
     */
    private final Integer timeout;

    public RemoteSyncRequest(FabricSession session, String luName, String iid, String dcName, Integer timeout) {
        this.luName = luName;
        this.iid = iid;
        this.dcName = dcName;
        this.session = session;
        this.timeout = timeout;
    }

    @Override
    public String key() {return luName + "_" + iid;}

    @Override
    public Integer timeout() {return timeout;}

    @Override
    public String user() {return session.authName();}

    public String luName() {return luName;}

    public String iid() {return iid;}

    public String dcName() {return dcName;}

    public FabricSession session() {return session;}

    @Override
    public String toString() {
        // The LU name is printed under the label luType.
        return "RemoteSyncRequest{" +
                "luType='" + luName + '\'' +
                ", iid='" + iid + '\'' +
                ", dcName='" + dcName + '\'' +
                ", timeout=" + timeout +
                '}';
    }
}
