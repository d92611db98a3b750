/*
 * Holds one LU table population's definition and runs it for the instance being synced. syncSelf
 * takes the parent rows (one instance-id row when there are no links, else the sync service's
 * parent rows) and either runs the source select once per parent row, writing each result row into
 * the table, or hands all parent rows to a Broadway flow, depending on the first map object's
 * type. While running it writes the shared TableMapExecution's current map object and, per source
 * row, its mapObjectValues. It then reports the row count and timings to the table object.
 * setMapObjects must be called before a sync, and needToSyncBySyncMethod decides beforehand, by
 * time interval or decision function, whether a sync is due.
 */
package com.jaltenor.cdbms.lut;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.execution.Execution;
import com.jaltenor.cdbms.execution.ExecutionService;
import com.jaltenor.cdbms.execution.SyncExecutionInterface;
import com.jaltenor.cdbms.execution.dbconnection.DbConnService;
import com.jaltenor.cdbms.lut.broadway.ExecutionContextImp;
import com.jaltenor.cdbms.lut.map.BroadwayFlowMapObject;
import com.jaltenor.cdbms.lut.map.MapObject;
import com.jaltenor.cdbms.shared.CloseableIterator;
import com.jaltenor.cdbms.shared.IteratorWithStatement;
import com.jaltenor.cdbms.shared.session.FabricIoSessionProvider;
import com.jaltenor.cdbms.sync.TableMapExecution;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.metadata.SchemaDDL;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.sync.SyncExecutionService;
import com.jaltenor.fabric.session.sync.local.SyncExecution;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A table population as defined in the LU: its source interface and query, its map objects, its
 * decision function and its instance-id finder settings.
 */
public class TablePopulationObject implements TablePopulation {

    public String objectName;
    public String populationName;
    public String ludbObjectName;
    public String parentObjectName;
    public String sourceDBInterfaceName;
    public String sourceDBObjectSelectStatement;
    /** The statement that reads the parent rows of the population from the micro-DB. */
    public String ludbRetrieveParentKeysStatement;
    public int tablePopulationOrder;
    public boolean lastInTable;
    public boolean enabled = true;
    /** The parent columns whose values feed the select's parameters, in order; none: the instance id. */
    public List<LudbRelationInfo> links = new ArrayList<>();
    public IidFinderProp iidFinderProp = new IidFinderProp();
    public SyncProperties syncProperties = new SyncProperties();
    /**
     * Insertion-ordered; setMapObjects leaves it holding only the first and then the last object,
     * so a first and last with the same name leave a single entry.
     */
    public Map<String, MapObject> mapObjects = new LinkedHashMap<>();
    private LUType luType;
    private TableObject tableObject;
    /**
     * Set only by setMapObjects; syncBySourceQuery reads both, so a sync needs them set.
     */
    private MapObject firstMapObject;
    private MapObject lastMapObject;

    public TablePopulationObject(LUType luType, TableObject tableObject) {
        this.luType = luType;
        this.tableObject = tableObject;
    }

    /** Sets the map from its source (first) to its target (last) object. */
    public void setMapObjects(MapObject first, MapObject last) {
        // Clearing first drops any map objects from an earlier call, so exactly these two remain.
        mapObjects.clear();
        mapObjects.put(first.mapObjectName, first);
        mapObjects.put(last.mapObjectName, last);
        // Linking back lets each map object reach this population, which is how a flow map object
        // finds its LU type when building its flow.
        first.setPopulation(this);
        last.setPopulation(this);
        firstMapObject = first;
        lastMapObject = last;
    }

    @Override
    public String getPopulationName() {
        return populationName;
    }

    @Override
    public String getLudbObjectName() {
        return ludbObjectName;
    }

    @Override
    public String getLuName() {
        // Null-safe, unlike the sync paths, which read luType directly.
        return luType == null ? null : luType.luName;
    }

    @Override
    public LUType getLuType() {
        return luType;
    }

    @Override
    public String getParentObjectName() {
        return parentObjectName;
    }

    @Override
    public TableObject getTableObject() {
        return tableObject;
    }

    @Override
    public int gettablePopulationOrder() {
        return tablePopulationOrder;
    }

    @Override
    public SyncProperties getSyncProperties() {
        return syncProperties;
    }

    @Override
    public boolean isLastInTable() {
        return lastInTable;
    }

    @Override
    public String getSourceDBInterfaceName() {
        return sourceDBInterfaceName;
    }

    @Override
    public String getSourceDBObjectSelectStatement() {
        return sourceDBObjectSelectStatement;
    }

    @Override
    public MapObject getFirstMapObject() {
        return firstMapObject;
    }

    @Override
    public MapObject getLastMapObject() {
        return lastMapObject;
    }

    @Override
    public Map<String, MapObject> getMapObjects() {
        return mapObjects;
    }

    /**
     * Runs the population for the instance being synced. A source-query population runs its
     * select on its interface once per parent row (each ? takes the parent column of its link, in
     * order; without links every ? is the instance id) and writes each source row to the table
     * (INSERT OR REPLACE), mapping source columns to table columns by the map; a Broadway flow
     * population runs its flow with the instance id, the parent rows, the LU type, this
     * population, the sync service and a row counter as the flow's inputs. Either marks the
     * instance found once a row is read, and records the run in {@code _k2_objects_info}.
     */
    @Override
    public void syncSelf(Connection mdb, SyncExecutionInterface syncService) throws Exception {
        // The cast requires the Fabric sync service; any other SyncExecutionInterface fails here
        // with ClassCastException.
        SyncExecutionService sync = (SyncExecutionService) syncService;
        TableMapExecution mapExecution = sync.getCurrentMapExecution();
        long start = System.currentTimeMillis();
        // A one-element array so the flow's row callback lambda can increment the count.
        long[] records = {0};
        // try-with-resources closes the parent iterator whichever branch runs, including on
        // failure.
        try (CloseableIterator<Map<String, Object>> parents = parentRows(sync, mdb)) {
            if (firstMapObject instanceof BroadwayFlowMapObject flowObject) {
                syncByFlow(flowObject, sync, mapExecution, parents, () -> {
                    records[0]++;
                    sync.setInstanceFound(true);
                });
            } else {
                records[0] = syncBySourceQuery(sync, mapExecution, mdb, parents);
            }
        } finally {
            // Both branches set the current map object, so it is reset to null on success or
            // failure.
            mapExecution.setCurrentMapObject(null);
        }
        // Reached only after a run without exception; a failed run reports nothing to the table
        // object.
        tableObject.populationSynced(mdb, populationName, start, System.currentTimeMillis(), records[0]);
    }

    /** The parent rows the population runs for: one row holding the instance id when it has no links. */
    private CloseableIterator<Map<String, Object>> parentRows(SyncExecutionService sync, Connection mdb) throws SQLException {
        if (links.isEmpty()) {
            // The single row maps the LU's entity-id column name to the instance id, and its close
            // action does nothing.
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(luType.ludbEntityIDColumnObject.name, sync.getInstanceId());
            return new CloseableIterator<>(List.of(row).iterator(), () -> {
            });
        }
        return sync.getParentRows(this, mdb, sync.getInstanceId());
    }

    private long syncBySourceQuery(SyncExecutionService sync, TableMapExecution mapExecution, Connection mdb,
                                   CloseableIterator<Map<String, Object>> parents) throws Exception {
        DbConnService connections = mapExecution.getSyncExecution().context().getService(ExecutionService.Service.CONN);
        Connection source = connections.getConnection(sourceDBInterfaceName);
        // Target columns are the last map object's input names in insertion order;
        // getInputArguments walks the same map, so the i-th value goes into the i-th column. For
        // inputs id and name this gives INSERT OR REPLACE INTO schema.table (id, name) VALUES (?,
        // ?), with names quoted by SchemaDDL.quote.
        List<String> columns = new ArrayList<>(lastMapObject.arguments.keySet());
        String insert = "INSERT OR REPLACE INTO " + SchemaDDL.quote(tableObject.schemaName) + "." + SchemaDDL.quote(tableObject.ludbObjectName) + " ("
                + String.join(", ", columns.stream().map(SchemaDDL::quote).toList()) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        long records = 0;
        try (PreparedStatement select = source.prepareStatement(sourceDBObjectSelectStatement);
             PreparedStatement write = mdb.prepareStatement(insert)) {
            int params = select.getParameterMetaData().getParameterCount();
            // With links, each ? must have exactly one link (two links and three ? throw); without
            // links any count is accepted and every ? gets the instance id.
            if (!links.isEmpty() && params != links.size()) {
                throw new IllegalStateException(String.format("Population %s.%s: its select has %d parameters for %d links",
                        ludbObjectName, populationName, params, links.size()));
            }
            while (parents.hasNext()) {
                Map<String, Object> parent = parents.next();
                for (int i = 0; i < params; i++) {
                    // JDBC parameters are 1-based; each link's from map names the parent-row
                    // column that feeds parameter i+1.
                    select.setObject(i + 1, links.isEmpty() ? sync.getInstanceId() : parent.get((String) links.get(i).from.get("column")));
                }
                // The timeout is applied again before each execution, once per parent row.
                connections.applyTimeout(select);
                // Set before the query runs; each row switches it to the last object, so it is set
                // back to the first at the start of every row.
                mapExecution.setCurrentMapObject(firstMapObject);
                sync.startStatisticsMeasurement(firstMapObject);
                try (ResultSet rs = select.executeQuery()) {
                    Map<String, Integer> labels = new HashMap<>();
                    ResultSetMetaData meta = rs.getMetaData();
                    // Labels are keyed lower-case and filled from the last column down, so among
                    // duplicate labels the lowest index wins: ID at 1 and id at 2 give id → 1.
                    for (int c = meta.getColumnCount(); c >= 1; c--) {
                        labels.put(meta.getColumnLabel(c).toLowerCase(Locale.ROOT), c);
                    }
                    while (rs.next()) {
                        mapExecution.setCurrentMapObject(firstMapObject);
                        // Cleared per row so values of the previous row never reach this row's
                        // insert.
                        mapExecution.mapObjectValues.clear();
                        for (String output : firstMapObject.outputIDToNameMapping.keySet()) {
                            // Source columns are matched to output names ignoring case; an output
                            // with no matching column stores null.
                            Integer c = labels.get(firstMapObject.outputIDToNameMapping.get(output).toLowerCase(Locale.ROOT));
                            mapExecution.mapObjectValues.put(MapObject.valueKey(firstMapObject.mapObjectName, output), c == null ? null : rs.getObject(c));
                        }
                        mapExecution.setCurrentMapObject(lastMapObject);
                        // Only the first map object's outputs were stored, so any input linked to
                        // another map object resolves to null.
                        List<Object> values = lastMapObject.getInputArguments(mapExecution.mapObjectValues);
                        for (int i = 0; i < values.size(); i++) {
                            write.setObject(i + 1, values.get(i));
                        }
                        write.executeUpdate();
                        records++;
                        sync.setInstanceFound(true);
                    }
                } finally {
                    // One statistics measurement per parent row, ended even when the query or an
                    // insert fails.
                    sync.endsStatisticsMeasurement();
                }
            }
        }
        return records;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void syncByFlow(BroadwayFlowMapObject flowObject, SyncExecutionService sync, TableMapExecution mapExecution,
                            CloseableIterator<Map<String, Object>> parents, Runnable rowCount) throws Exception {
        List<Map<String, Object>> parentRows = new ArrayList<>();
        // All parent rows are buffered into a list, since the flow receives them as one input.
        parents.forEachRemaining(parentRows::add);
        SyncExecution execution = mapExecution.getSyncExecution();
        mapExecution.setCurrentMapObject(flowObject);
        sync.startStatisticsMeasurement(flowObject);
        // The flow instance is new per call and closed after act returns or throws.
        try (Broadway.Flow flow = flowObject.getFlow()) {
            Data input = Data.create();
            input.put("__iid", sync.getInstanceId());
            input.put("_K2_PARENTS_ROWS", parentRows);
            input.put("_K2_LU_TYPE", luType);
            input.put("_K2_POPULATION", this);
            input.put("_K2_SYNC_EXECUTION", sync);
            // The record count and the instance-found flag advance only when the flow runs this
            // callback.
            input.put("_K2_ROW_COUNT", rowCount);
            FabricIoSessionProvider provider = new FabricIoSessionProvider((FabricSession) execution.context().input().session(), (Execution) execution);
            // A null recovery listener means no one is told about the flow's recovery points.
            flow.act(input, new ExecutionContextImp(flow.getFlowName(), provider, null));
        } finally {
            sync.endsStatisticsMeasurement();
        }
    }

    /**
     * Runs the population's decision function (its sync properties name it) with no arguments,
     * as a function of the execution: whether the instance should be synced now.
     */
    public boolean execDecisionFunction(Execution<?, ?> execution) throws InterruptedException, ReflectiveOperationException {
        String name = syncProperties.decisionFunction;
        // An empty or missing name is rejected before any lookup.
        if (Util.isEmpty(name)) {
            throw new IllegalStateException(String.format("Population %s.%s has no decision function", ludbObjectName, populationName));
        }
        try {
            // The function's result is converted to a boolean by ParamConvertor.toBool.
            return ParamConvertor.toBool(luType.getLudbFunction(name).invoke(execution, new Object[0]));
        } catch (InterruptedException | ReflectiveOperationException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Decision function %s failed: %s", name, e.getMessage()), e);
        }
    }

    /**
     * Whether the population's sync method asks for a sync now: without a method always, by time
     * interval when its next planned sync time has come, else by its decision function.
     */
    public boolean needToSyncBySyncMethod(Connection mdb, Execution<?, ?> execution) throws Exception {
        SyncProperties.SyncMethod method = syncProperties.getSyncMethod();
        // No sync method configured means a sync is always due.
        if (method == null) {
            return true;
        }
        // Any method other than TimeInterval falls through to the decision function, which throws
        // if none is named.
        return method == SyncProperties.SyncMethod.TimeInterval ? tableObject.isItTimeToSyncPopulationWithSource(mdb, populationName)
                : execDecisionFunction(execution);
    }

    /**
     * The parent rows of the instance, read live with {@link #ludbRetrieveParentKeysStatement}
     * from the micro-DB (column name to value); none for a population without links.
     */
    public IteratorWithStatement<Map<String, Object>> getParentRows(Connection mdb, String iid) throws SQLException {
        // Unlike syncSelf's no-link case, this throws when no parent statement is set.
        if (Util.isEmpty(ludbRetrieveParentKeysStatement)) {
            throw new IllegalStateException(String.format("Population %s.%s reads no parent rows", ludbObjectName, populationName));
        }
        // The statement is owned by the returned IteratorWithStatement; it is closed here only if
        // setup fails.
        Statement statement = mdb.createStatement();
        try {
            ResultSet rs = statement.executeQuery(ludbRetrieveParentKeysStatement);
            ResultSetMetaData meta = rs.getMetaData();
            Iterator<Map<String, Object>> rows = new Iterator<>() {
                // Look-ahead state: null means the cursor has not been advanced for the next row;
                // otherwise it caches that rs.next result.
                private Boolean ahead;

                @Override
                public boolean hasNext() {
                    if (ahead == null) {
                        // Iterator methods cannot throw SQLException, so cursor calls go through
                        // Util.rte; repeated hasNext calls advance the cursor only once.
                        ahead = Util.rte(rs::next);
                    }
                    return ahead;
                }

                @Override
                public Map<String, Object> next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    // Consuming the cached state makes the next hasNext advance the cursor again.
                    ahead = null;
                    return Util.rte(() -> {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int c = 1; c <= meta.getColumnCount(); c++) {
                            // Rows are keyed by column label in column order, so a later duplicate
                            // label overwrites an earlier one.
                            row.put(meta.getColumnLabel(c), rs.getObject(c));
                        }
                        return row;
                    });
                }
            };
            return new IteratorWithStatement<>(statement, rows);
        } catch (SQLException | RuntimeException e) {
            // The only statement close in this method, covering a failed query or metadata read
            // before ownership passes to the returned iterator.
            statement.close();
            throw e;
        }
    }
}
