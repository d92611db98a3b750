package com.jaltenor.cdbms.sync;

import com.jaltenor.cdbms.session.SyncContext;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The sync-on-demand state of a session: its mode, the tables its statements asked for per LU (to sync),
 * and the tables already synced per LU.
 */
public class SyncOnDemandContext implements SyncContext {
    private SyncOnDemandMode mode = SyncOnDemandMode.FALSE;
    private final Map<String, Set<String>> toSyncTables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Set<String>> syncedTables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public SyncOnDemandContext() {
    }

    public synchronized SyncOnDemandMode mode() {
        return mode;
    }

    public synchronized void setMode(SyncOnDemandMode mode) {
        this.mode = mode;
    }

    public synchronized void addToSyncTable(String lu, String table) {
        toSyncTables.computeIfAbsent(lu, k -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(table);
    }

    /**
     * The tables asked for in that LU, or null when none were.
     */
    public synchronized Set<String> getToSyncTables(String lu) {
        return toSyncTables.get(lu);
    }

    public synchronized void removeToSyncTables(String lu) {
        toSyncTables.remove(lu);
    }

    /**
     * Iterates the LUs that have tables to sync; remove() drops an LU's entry.
     */
    public synchronized Iterator<String> toSyncIterator() {
        return toSyncTables.keySet().iterator();
    }

    public synchronized void addSyncedTable(String lu, String table) {
        syncedTables.computeIfAbsent(lu, k -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(table);
    }

    public synchronized void removeSyncedTables(String lu) {
        syncedTables.remove(lu);
    }
}
