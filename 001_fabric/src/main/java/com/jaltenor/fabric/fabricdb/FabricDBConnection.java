package com.jaltenor.fabric.fabricdb;

import com.jaltenor.fabric.fabricdb.cache.MdbCache;
import com.jaltenor.fabric.fabricdb.datachange.TableDataChange;
import com.jaltenor.fabric.fabricdb.metadata.Delta;
import com.jaltenor.fabric.fabricdb.storage.MdbPerfData;

import java.sql.Connection;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * A connection to the micro-DB engine: a SQL connection on which the micro-DB of one instance per schema is
 * attached under the schema's name, saved after a commit, locked, and watched by table triggers.
 */
public interface FabricDBConnection extends Connection {

    /**
     * Attaches the instance {@code iid} of schema {@code lu}, taking the copy {@code mode} asks for, with or
     * without the write lock.
     */
    Delta attach(String lu, String iid, MdbCache.Mode mode, boolean exclusive);

    /**
     * As {@link #attach(String, String, MdbCache.Mode, boolean)}; {@code load} false attaches without loading
     * the stored copy again when the same instance is attached.
     */
    Delta attach(String lu, String iid, MdbCache.Mode mode, boolean exclusive, boolean load);

    void detach(String lu);

    /**
     * Drops the local copy of the attached instance of {@code lu}.
     */
    void evict(String lu);

    /**
     * Stores the attached instance of {@code lu}; {@code scope} is the session scope at the time.
     */
    void save(String lu, boolean flush, Map<String, Object> scope);

    String[] attachedSchemas();

    /**
     * The id of the instance attached under {@code lu}, or null.
     */
    String iid(String lu);

    /**
     * The stored version of the attached instance of {@code lu}; 0 for a new one.
     */
    long version(String lu);

    /**
     * Takes ({@code on} true) or releases the write lock of the attached instance of {@code lu}; true on success.
     */
    boolean exclusive(String lu, boolean on);

    boolean isExclusive(String lu);

    void refreshMetadata(String lu);

    /**
     * Registers a SQL function.
     */
    void function(String name, Function<Object[], Object> impl, Class<?>[] paramTypes);

    void addTrigger(String name, String lu, String table, Consumer<TableDataChange> onChange);

    void removeTrigger(String name, String lu, String table);

    void removeTriggers(String lu);

    /**
     * Stores a backup of the common schema {@code schema}.
     */
    void backup(String schema);

    long blobSize(String lu, String iid);

    /**
     * Deletes the stored instance; false if none was stored.
     */
    boolean erase(String lu, String iid);

    Stream<String> listInstances(String lu);

    MdbPerfData perfSnapshot();
}
