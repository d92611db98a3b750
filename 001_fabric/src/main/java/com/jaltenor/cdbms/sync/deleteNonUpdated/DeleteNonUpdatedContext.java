/*
 * Holds one delete-non-updated strategy per table for a session's sync, each built with the same
 * connection supplier; every public method is synchronized, so callers on several threads get or
 * create strategies under one lock.
 */
package com.jaltenor.cdbms.sync.deleteNonUpdated;

import com.jaltenor.cdbms.session.SyncContext;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The delete-non-updated strategies of a session's sync, one per table (schema.table, ignoring case).
 */
public class DeleteNonUpdatedContext implements SyncContext {
    private final Supplier<FabricDBConnection> connection;
    private final Map<String, DeleteNonUpdatedStrategy> strategies = new LinkedHashMap<>();

    public DeleteNonUpdatedContext(Supplier<FabricDBConnection> connection) {
        this.connection = connection;
    }

    private static String key(TableSchema table) {
        // Locale.ROOT keeps the lower-casing independent of the default locale, so the same table
        // maps to the same key whatever the server's locale.
        return table.toString().toLowerCase(Locale.ROOT);
    }

    public synchronized DeleteNonUpdatedStrategy computeIfAbsentDeleteNonUpdatedStrategy(TableSchema table) {
        return strategies.computeIfAbsent(key(table), k -> new DeleteNonUpdatedStrategy(table, connection));
    }

    /**
     * The strategy of that table, or null.
     */
    public synchronized DeleteNonUpdatedStrategy getDeleteNonUpdatedStrategy(TableSchema table) {
        return strategies.get(key(table));
    }

    public synchronized Collection<DeleteNonUpdatedStrategy> getAllDeleteNonUpdatedStrategy() {
        // Returns a copy so callers can iterate it outside the lock while strategies are added.
        return new ArrayList<>(strategies.values());
    }

    /**
     * Forgets every strategy.
     */
    @Override
    public synchronized void close() {
        // Only drops the map entries; nothing is called on the strategies themselves.
        strategies.clear();
    }
}
