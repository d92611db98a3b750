package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.execution.Execution;
import com.jaltenor.cdbms.execution.SyncExecutionInterface;
import com.jaltenor.cdbms.lut.map.MapObject;
import com.jaltenor.cdbms.shared.IteratorWithStatement;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
    public Map<String, MapObject> mapObjects = new LinkedHashMap<>();
    private LUType luType;
    private TableObject tableObject;
    private MapObject firstMapObject;
    private MapObject lastMapObject;

    public TablePopulationObject(LUType luType, TableObject tableObject) {
        this.luType = luType;
        this.tableObject = tableObject;
    }

    /** Sets the map from its source (first) to its target (last) object. */
    public void setMapObjects(MapObject first, MapObject last) {
        mapObjects.clear();
        mapObjects.put(first.mapObjectName, first);
        mapObjects.put(last.mapObjectName, last);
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

    @Override
    public void syncSelf(Connection mdb, SyncExecutionInterface syncService) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    /** Runs the population's decision function: whether the instance should be synced now. */
    public boolean execDecisionFunction(Execution<?, ?> execution) throws InterruptedException, ReflectiveOperationException {
        throw new UnsupportedOperationException("gap");
    }

    /** Whether the population's sync method asks for a sync now. */
    public boolean needToSyncBySyncMethod(Connection mdb, Execution<?, ?> execution) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    /** The parent rows of the instance, read with {@link #ludbRetrieveParentKeysStatement}. */
    public IteratorWithStatement<Map<String, Object>> getParentRows(Connection mdb, String iid) throws SQLException {
        throw new UnsupportedOperationException("gap");
    }
}
