package com.jaltenor.cdbms.lut;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object of an LU's micro-database (a table): its name and schema, columns, indexes and CDC
 * indexes.
 */
public class LudbObject {

    public String ludbObjectName;
    public String schemaName;
    public String schemaAndTableName;
    public boolean fullTextSearch;
    public boolean rootObjectInLUDB;
    public int numberOfColumnsInObject;
    /** How long a sync of the table waits for a running one, in milliseconds, or null. */
    public Long syncWaitTimeout;
    public Indexes indexes;
    /** Column name to column. */
    public Map<String, LudbColumn> ludbColumnMap = new LinkedHashMap<>();
    /** CDC type to the columns indexed for it. */
    public Map<String, List<CdcColumn>> dataChangeIndexes = new HashMap<>();
    private Map<String, LudbColumn> ludbObjectColumns = new LinkedHashMap<>();

    public Map<String, LudbColumn> getLudbColumnMap() {
        return ludbColumnMap;
    }

    public Map<String, LudbColumn> getLudbObjectColumns() {
        return ludbObjectColumns;
    }

    public boolean isCdc() {
        return dataChangeIndexes != null && !dataChangeIndexes.isEmpty();
    }

    public boolean isCdc(String cdcType) {
        return dataChangeIndexes != null && dataChangeIndexes.containsKey(cdcType);
    }

    /** Whether the table is emptied before each sync (a table's sync setting). */
    public boolean shouldTruncateTable() {
        return this instanceof TableObject t && t.syncProperties.truncateBeforeSync;
    }

    /** The local and global indexes of an object; the global ones are null when it has none (lu.xml declares none). */
    public static class Indexes {
        public List<LudbIndex> localIndexes = new ArrayList<>();
        public List<LudbIndex> globalIndexes;
    }
}
