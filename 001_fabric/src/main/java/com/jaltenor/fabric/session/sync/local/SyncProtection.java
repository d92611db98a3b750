/*
 * Prevents repeated syncs of the same LU instance. Concurrent callers for one (LU name, iid) key
 * share a SyncRequest from syncRequestsMap and take turns on its monitor. The first caller runs
 * the sync and marks the request completed. Non-FORCE callers queued on the same request then skip
 * it, or rethrow its stored exception if the sync failed. When SYNC_PROTECTION is positive, a
 * successful sync also caches the key for that many milliseconds, so later non-FORCE calls inside
 * the window return SKIP. FORCE always runs the sync.
 */
package com.jaltenor.fabric.session.sync.local;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.jaltenor.cdbms.execution.SyncExecutionOptions;
import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.sync.SyncResponse;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class SyncProtection {

    private static final Config config = Configurator.load(Config.class);
    /**
     * Entries are removed once their call finishes, so the map holds only keys with calls in
     * progress. A caller arriving after removal gets a fresh SyncRequest.
     */
    private static final Map<Key, SyncRequest> syncRequestsMap = new ConcurrentHashMap<>();
    /**
     * This field is not final because afterReload replaces the cache when the window changes.
     */
    private static Cache<Key, Boolean> syncProtectionCache = createNewCache();

    private SyncProtection() {
    }

    public static class Key {
        final String luName;
        final String iid;

        Key(String luName, String iid) {
            this.luName = luName;
            this.iid = iid;
        }

        @Override
        public int hashCode() {
            // The hash comes from a combined string; for example, luName CUSTOMER and iid 42 hash
            // "lu:CUSTOMER_iid:42". Keys equal under equals produce the same string.
            return String.format("lu:%s_iid:%s", this.luName, this.iid).hashCode();
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) return true;
            if (o == null) return false;
            if (!(o instanceof Key other)) return false;
            return this.luName.equals(other.luName) && this.iid.equals(other.iid);
        }

    }

    private static class SyncRequest {
        volatile Exception syncException = null;
        volatile boolean completed = false;

    }

    private static Cache<Key, Boolean> createNewCache() {
        // Math.max keeps the duration at least 1 ms, because expireAfterWrite rejects -1. The
        // cache is written only when the setting is positive.
        return CacheBuilder.newBuilder().expireAfterWrite(Math.max(1, config.SYNC_PROTECTION), TimeUnit.MILLISECONDS).build();
    }

    static SyncResponse syncExecution(SyncExecutionOptions syncOpt) throws Exception {
        Key key = new Key(syncOpt.luType().luName, syncOpt.iid());
        // computeIfAbsent gives every concurrent caller for the key the same SyncRequest, and
        // therefore the same lock.
        SyncRequest syncRequest = syncRequestsMap.computeIfAbsent(key, s -> new SyncRequest());
        SyncResponse syncResult = SyncResponse.SKIP;
        synchronized (syncRequest) {
            try {
                // For example, with SYNC_PROTECTION=5000 and a successful sync at t=0, a non-FORCE
                // call at t=2000 finds the key in the cache and returns SKIP.
                if (syncOpt.syncMode().equals(SyncMode.FORCE) || (!syncRequest.completed && needsToSync(key, syncOpt.syncMode()))) {
                    try {
                        syncResult = SyncExecution.run(syncOpt);
                        if (config.SYNC_PROTECTION > 0) syncProtectionCache.put(key, true);
                        // Clearing the field stops an earlier failure on this shared request from
                        // being rethrown after a later FORCE run succeeds.
                        syncRequest.syncException = null;
                    } catch (Exception syncEx) {
                        syncRequest.syncException = syncEx;
                    } finally {
                        // The request is marked completed even on failure, so non-FORCE callers
                        // waiting on it do not retry and instead rethrow the stored exception.
                        syncRequest.completed = true;
                    }
                }
            } finally {
                // The two-argument remove drops the entry only if it still maps to this request,
                // so a newer request for the key is kept.
                syncRequestsMap.remove(key, syncRequest);
            }
            if (syncRequest.syncException != null)
                throw syncRequest.syncException;
        }
        return syncResult;
    }


    private static boolean needsToSync(Key key, SyncMode syncMode) {
        // A setting of -1, or protection disabled on the current session, always allows the sync.
        // The public overload below exposes this same check.
        if (syncMode.equals(SyncMode.FORCE) || config.SYNC_PROTECTION < 0 || disabledOnSession()) {
            return true;
        }
        return syncProtectionCache.getIfPresent(key) == null;
    }

    public static boolean needsToSync(String luName, String iid, SyncMode syncMode) {
        return needsToSync(new Key(luName, iid), syncMode);
    }

    private static boolean disabledOnSession() {
        // With no current session, protection stays in force.
        if (Session.current().isPresent()) {
            return ((FabricSession) Session.current().get()).syncProtectionDisabled();
        } else return false;
    }

    @Settings.section("fabric")
    public static class Config extends Settings {

        @Settings.update(true)
        @Settings.description("Time window to prevent multiply sync in short time in ms. Disabled: -1, Protect synchronized sync:0 (default), Enabled: >0")
        public int SYNC_PROTECTION = 0;

        /**
         * Changing SYNC_PROTECTION rebuilds the cache with the new window, which forgets every key
         * already remembered.
         */
        protected void afterReload(Set<String> updatedFields) {
            if (updatedFields.contains("SYNC_PROTECTION")) {
                syncProtectionCache = createNewCache();
            }
        }
    }

}
