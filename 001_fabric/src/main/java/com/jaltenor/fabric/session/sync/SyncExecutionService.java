/*
 * Gives sync code running for one instance a view of its context: the instance id, the LU type,
 * the current table and map object, hooks for rejecting records or instances, flag setters and
 * statistics timing. Shared state comes from the suppliers and consumers passed to the
 * constructor, so each call reads the current map execution when it is made rather than a
 * snapshot. Log entries built here are enriched from that execution, falling back to the LU type's
 * root object when none is active. When parent-row caching is configured, parent-key query results
 * are shared by populations that use the same statement, and close() releases the caches.
 */
package com.jaltenor.fabric.session.sync;

import com.jaltenor.cdbms.exceptions.RejectedEntityException;
import com.jaltenor.cdbms.exceptions.RejectedRecordException;
import com.jaltenor.cdbms.exceptions.SyncException;
import com.jaltenor.cdbms.execution.SyncExecutionInterface;
import com.jaltenor.cdbms.execution.SyncExecutionOptions;
import com.jaltenor.cdbms.lut.Enrichment;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.cdbms.lut.TableObject;
import com.jaltenor.cdbms.lut.TablePopulation;
import com.jaltenor.cdbms.lut.TablePopulationObject;
import com.jaltenor.cdbms.lut.TableStats;
import com.jaltenor.cdbms.lut.map.MapObject;
import com.jaltenor.cdbms.shared.CloseableIterator;
import com.jaltenor.cdbms.shared.IteratorWithStatement;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.cdbms.shared.logging.LogEntry;
import com.jaltenor.cdbms.shared.logging.MsgId;
import com.jaltenor.cdbms.shared.logging.ReportPair;
import com.jaltenor.cdbms.sync.TableMapExecution;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.session.FabricSessionConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public class SyncExecutionService implements SyncExecutionInterface {


    /**
     * Loaded once for the class; CACHE_PARENT_ROWS decides both whether the constructor builds the
     * counters and which branch getParentRows takes.
     */
    private static final FabricSessionConfig config = Configurator.load(FabricSessionConfig.class);
    private final SyncExecutionOptions options;
    private final Supplier<TableMapExecution> currentMapExecution;
    private final Supplier<TableStats> statsSupplier;
    private final Consumer<Boolean> setInstanceFound;
    private final Consumer<Boolean> setAppliedIncSync;
    private final Supplier<String> syncMode;
    private final Function<TablePopulationObject, Boolean> isSchemaChange;
    private String enrichmentTableName = null;
    /**
     * Both maps are keyed by parent-key statement text and stay null unless CACHE_PARENT_ROWS is
     * set, which is why close() null-checks parentsCache.
     */
    private Map<String, List<Map<String, Object>>> parentsCache;
    private Map<String, AtomicInteger> parentsCacheCounter;
    private Map<String, PreparedStatement> prepareCache = new ConcurrentHashMap<>();

    public SyncExecutionService(SyncExecutionOptions options, Supplier<TableMapExecution> currentMapExecution, Supplier<TableStats> statsSupplier, Consumer<Boolean> setInstanceFound, Consumer<Boolean> setAppliedIncSync, Supplier<String> syncMode, Function<TablePopulationObject, Boolean> isSchemaChange) {
        this.options = options;
        this.currentMapExecution = currentMapExecution;
        this.statsSupplier = statsSupplier;
        this.setInstanceFound = setInstanceFound;
        this.setAppliedIncSync = setAppliedIncSync;
        this.syncMode = syncMode;
        this.isSchemaChange = isSchemaChange;
        if (config.CACHE_PARENT_ROWS) fillParentsCacheCounter();
    }

    /**
     * Counts how many populations of the LU type use each parent-key statement. For example, three
     * populations sharing one statement give a counter of 3, so the cached rows for it are evicted
     * after the third getParentRows call. The cast assumes every population is a
     * TablePopulationObject.
     */
    private void fillParentsCacheCounter() {
        parentsCache = new ConcurrentHashMap<>();
        parentsCacheCounter = new ConcurrentHashMap<>();
        options.luType().getPopulationCollection().forEach(p -> {
            parentsCacheCounter.computeIfAbsent(((TablePopulationObject) p).ludbRetrieveParentKeysStatement, k -> new AtomicInteger(0)).incrementAndGet();
        });
    }

    public CloseableIterator<Map<String, Object>> getParentRows(TablePopulationObject tableObject, Connection conn, String iid) throws SQLException {
        CloseableIterator<Map<String, Object>> rows;
        if (config.CACHE_PARENT_ROWS) {
            // A statement that was not counted gets a throwaway counter of 1, so its rows are
            // removed from the cache right after this single use.
            AtomicInteger maxCalls = parentsCacheCounter.getOrDefault(tableObject.ludbRetrieveParentKeysStatement, new AtomicInteger(1));
            // Only the first call for a statement runs the query, using this call's connection and
            // iid, and keeps every row in memory; later calls with the same statement reuse those
            // rows without querying.
            List<Map<String, Object>> cachedRows = parentsCache.computeIfAbsent(tableObject.ludbRetrieveParentKeysStatement, l -> Util.rte(() -> toOfflineList(tableObject.getParentRows(conn, iid))));
            // Iterates over a copy of the cached list; the close action is empty because no
            // database resource is held.
            rows = new CloseableIterator<>(new ArrayList<>(cachedRows).iterator(), () -> {
            });
            if (maxCalls.decrementAndGet() == 0)
                parentsCache.remove(tableObject.ludbRetrieveParentKeysStatement);

        } else {
            // Without caching, the live iterator is returned, and closing it closes the underlying
            // statement.
            IteratorWithStatement<Map<String, Object>> iter = tableObject.getParentRows(conn, iid);
            rows = new CloseableIterator<>(iter, () -> Util.rte(iter::close));
        }
        return rows;
    }


    /**
     * Drains the iterator fully into memory; try-with-resources closes it even if hasNext or next
     * throws.
     */
    private static List<Map<String, Object>> toOfflineList(IteratorWithStatement<Map<String, Object>> onlineIterable) throws SQLException {
        try (IteratorWithStatement<Map<String, Object>> c = onlineIterable) {
            List<Map<String, Object>> lst = new ArrayList<>();
            while (onlineIterable.hasNext()) {
                lst.add(onlineIterable.next());
            }
            return lst;
        }
    }

    /**
     * Never returns normally: it always throws, carrying a WARN entry with the ENTITY_REJECTED id.
     */
    public void rejectInstance(String message) {
        LogEntry entry = generateLogEntry(message, LogEntry.Level.WARN, MsgId.ENTITY_REJECTED);
        throw new RejectedEntityException(message, entry);
    }

    public LogEntry generateLogEntry(String msg, LogEntry.Level level, MsgId msgId) {
        LogEntry entry = new LogEntry(msg, level, msgId);
        enrichLogEntry(entry);
        return entry;
    }

    /**
     * The stack trace comes from the entry's exception when it has one, otherwise from the current
     * thread at the point of logging.
     */
    @Override
    public LogEntry enrichLogEntry(LogEntry entry) {
        entry.luInstance = options.iid();
        entry.luType = options.luType().luName;
        entry.object = getCurrentObjectName();
        entry.objectName = getCurrentObjectName();
        entry.module = getCurrentModuleName();
        entry.setStackTrace(entry.getException() == null ? Thread.currentThread().getStackTrace() : entry.getException().getStackTrace());
        enrichDetails(entry);
        return entry;
    }

    /**
     * Table and population names are added only when non-blank; the map object ID is given as
     * name.id, and its inputs for the current values are joined with commas.
     */
    private void enrichDetails(LogEntry entry) {
        List<ReportPair> details = new ArrayList<>();
        if (!StringUtils.isBlank(getCurrentObjectName())) details.add(new ReportPair("Table name", getCurrentObjectName()));
        if (!StringUtils.isBlank(getPopulationName())) details.add(new ReportPair("Population name", getPopulationName()));

        if (currentMapExecution != null && currentMapExecution.get() != null) {
            MapObject currentMapObject = currentMapExecution.get().getCurrentMapObject();
            if (currentMapObject != null) {
                details.add(new ReportPair("Map Object ID", currentMapObject.mapObjectName + "." + currentMapObject.mapObjectID));
                String inputs = Utils.implode(currentMapObject.getInputArguments(currentMapExecution.get().mapObjectValues), ",");
                details.add(new ReportPair("Map object inputs", inputs));
            }
        }
        entry.setDetailsMap(details);
    }

    /**
     * Returns an empty string when there is no current execution, no current map object, or a
     * missing or empty population name.
     */
    private String getPopulationName() {
        String populationName = "";
        if (currentMapExecution != null && currentMapExecution.get() != null) {
            MapObject currentMapObject = Objects.requireNonNull(currentMapExecution.get(), "Invalid population").getCurrentMapObject();
            if (currentMapObject != null) {
                if (currentMapObject.getPopulation() == null || StringUtils.isEmpty(currentMapObject.getPopulation().getPopulationName())) {
                    return populationName;
                }
                populationName = currentMapObject.getPopulation().getPopulationName();
            }
        }
        return populationName;
    }

    /**
     * Only checks that a map-execution supplier was given, not that it currently yields an
     * execution; without one it throws a SyncException at ERROR level instead of a record
     * rejection.
     */
    public void rejectRecord(String msg) {
        if (currentMapExecution == null) {
            String message = "reject Record can only be called only as a part of a table object map";
            throw new SyncException(message, new LogEntry(message, LogEntry.Level.ERROR, MsgId.APPLICATION_ERROR));
        }
        LogEntry entry = generateLogEntry(msg, LogEntry.Level.WARN, MsgId.RECORD_REJECTED);
        throw new RejectedRecordException(msg, entry);
    }

    public void setInstanceFound(boolean found) {
        setInstanceFound.accept(found);
    }

    @Override
    public void setAppliedIncSync(boolean applied) {
        setAppliedIncSync.accept(applied);
    }

    public String getSyncMode() {
        return syncMode.get();
    }


    /**
     * With no active execution, the module is the root object's first map object; the cast assumes
     * the root object is a TableObject.
     */
    private String getCurrentModuleName() {
        MapObject obj = null;
        if (currentMapExecution == null || currentMapExecution.get() == null) {
            LudbObject rootObject = getSingleUsedObject();
            if (rootObject == null) return "";
            obj = ((TableObject) rootObject).firstMapObject;
        } else {
            TableMapExecution execution = currentMapExecution.get();
            if (execution != null)
                obj = execution.getCurrentMapObject();
        }
        if (obj == null) return "";
        return obj.mapObjectName;
    }


    /**
     * Without an active execution, the name is the root object's; with one, it is the current
     * population's object name, or empty if there is no population.
     */
    public String getCurrentObjectName() {
        if (currentMapExecution == null || currentMapExecution.get() == null) {
            LudbObject rootObject = getSingleUsedObject();
            if (rootObject == null) return "";
            return rootObject.ludbObjectName;
        } else {
            TablePopulation population = currentMapExecution.get().getPopulation();
            return population != null ? population.getLudbObjectName() : "";
        }
    }

    private LudbObject getSingleUsedObject() {
        return options.luType().getRootObject();
    }

    public String getInstanceId() {
        return options.iid();
    }

    public LUType getLuType() {
        return options.luType();
    }

    /**
     * The statistics supplier may yield null, in which case measurement is silently skipped; the
     * same holds for both start methods.
     */
    public void endsStatisticsMeasurement() {
        if (statsSupplier.get() != null)
            statsSupplier.get().endObjectRun();
    }

    public void startStatisticsMeasurement(Enrichment enrichment) {
        if (statsSupplier.get() != null)
            statsSupplier.get().startObjectRun(enrichment);
    }

    public void startStatisticsMeasurement(MapObject mapObject) {
        if (statsSupplier.get() != null)
            statsSupplier.get().startObjectRun(mapObject);
    }

    public TableMapExecution getCurrentMapExecution() {
        return currentMapExecution.get();
    }

    public void setEnrichmentTableName(String enrichmentTableName) {
        this.enrichmentTableName = enrichmentTableName;
    }

    public String currentEnrichmentTableName() {
        return enrichmentTableName;
    }

    /**
     * Requires an active map execution whose population is a TablePopulationObject; the decision
     * itself is delegated to the function supplied to the constructor.
     */
    public boolean isSchemaChange() {
        TablePopulationObject population = (TablePopulationObject) getCurrentMapExecution().getPopulation();
        return isSchemaChange.apply(population);
    }

    /**
     * Closes every prepared statement in prepareCache before emptying it, then drops any cached
     * parent rows.
     */
    public void close() {
        for (PreparedStatement p : prepareCache.values()) {
            Util.safeClose(p);
        }
        prepareCache.clear();
        if (parentsCache != null) parentsCache.clear();
    }
}
