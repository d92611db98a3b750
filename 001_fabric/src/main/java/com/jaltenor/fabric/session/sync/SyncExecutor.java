/*
 * Maps each concrete sync request class to the handler that runs it, and factory looks the handler
 * up by the request's runtime class.
 */
package com.jaltenor.fabric.session.sync;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.sync.local.LocalSyncHandler;
import com.jaltenor.fabric.session.sync.local.LocalSyncRequest;
import com.jaltenor.fabric.session.sync.remote.RemoteSyncHandler;
import com.jaltenor.fabric.session.sync.remote.RemoteSyncRequest;

import java.util.Collections;
import java.util.Map;

@FunctionalInterface
public interface SyncExecutor<T extends SyncRequest> {

    SyncResponse execute(T request) throws Exception;

    /**
     * Built once and read-only, so each handler instance is shared by every request of its class.
     */
    Map<Class<? extends SyncRequest>, Object> map = Collections.unmodifiableMap(Util.map(
            LocalSyncRequest.class, new LocalSyncHandler(),
            RemoteSyncRequest.class, new RemoteSyncHandler()
    ));

    /**
     * The lookup uses the exact class, so a subclass or an unregistered type gets null; the cast
     * assumes the registered handler executes that request type.
     */
    @SuppressWarnings("unchecked")
    static <V extends SyncRequest> SyncExecutor<V> factory(V request){
        return (SyncExecutor<V>) map.get(request.getClass());
    }
}
