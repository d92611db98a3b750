/*
 * Describes a sync request and builds its local and remote forms, resolving the timeout from the
 * session scope first and then from the LU type.
 */
package com.jaltenor.fabric.session.sync;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.SyncProperties;
import com.jaltenor.cdbms.shared.scope.SessionScope;
import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.sync.local.LocalSyncRequest;
import com.jaltenor.fabric.session.sync.remote.RemoteSyncRequest;

import java.util.Optional;

public interface SyncRequest {

    String key();

    Integer timeout();

    String user();

    /**
     * This variant resolves the timeout through getTimeout before delegating to the
     * explicit-timeout form.
     */
    static LocalSyncRequest local(Session session, LUType luType, String iid, SyncMode mode, String user) {
        return local(session, luType, iid, getTimeout(session.scope(), luType), mode, user);
    }

    static LocalSyncRequest local(Session session, LUType luType, String iid, Integer timeout, SyncMode mode, String user) {
        return new LocalSyncRequest(session, luType, iid, mode, timeout, user);
    }

    /**
     * The remote request carries only the LU name, not the LU type, plus the target dcName.
     */
    static RemoteSyncRequest remote(FabricSession session, LUType luType, String iid, String dcName) {
        Integer timeout = getTimeout(session.scope(), luType);
        return new RemoteSyncRequest(session, luType.luName, iid, dcName, timeout);
    }

    /**
     * For example, a scope value "30" for SYNC_TIMEOUT gives 30; with no value, the LU type's sync
     * timeout is used. A non-numeric value throws NumberFormatException.
     */
    static Integer getTimeout(SessionScope scope, LUType luType) {
        return Optional
                .ofNullable(scope.string(Options.SYNC_TIMEOUT.name()))
                .map(Integer::parseInt)
                .orElseGet(() -> luTimeout(luType));
    }

    /**
     * Yields null when the LU type, its sync properties or their timeout is absent.
     */
    static Integer luTimeout(LUType luType) {
        return Optional.ofNullable(luType).map(LUType::getSyncProperties).map(SyncProperties::getSyncTimeout).orElse(null);
    }
}
