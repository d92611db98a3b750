package com.jaltenor.cdbms.finder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The finder configuration of one source table of an LU: where it is, its keys, and how it links to its
 * parent and child tables.
 */
public class TableProperty {
    private final String luName;
    private final String luId;
    private final String tableName;
    private final String normalTableName;
    private final String subTableName;
    private final String tableKeyspace;
    private final String dbInterface;
    private final boolean root;
    private final List<String> primaryKeys;
    private final List<String> localParentKeys;
    private final List<String> parentKeys;
    private final Map<String, TableProperty> parentTables = new LinkedHashMap<>();
    private final Collection<List<String>> childMap = new ArrayList<>();

    public TableProperty(String luName, String luId, String tableName, String normalTableName, String subTableName,
                         String tableKeyspace, String dbInterface, boolean root,
                         List<String> primaryKeys, List<String> localParentKeys, List<String> parentKeys) {
        this.luName = luName;
        this.luId = luId;
        this.tableName = tableName;
        this.normalTableName = normalTableName;
        this.subTableName = subTableName;
        this.tableKeyspace = tableKeyspace;
        this.dbInterface = dbInterface;
        this.root = root;
        this.primaryKeys = primaryKeys;
        this.localParentKeys = localParentKeys;
        this.parentKeys = parentKeys;
    }

    public String getLuName() {
        return luName;
    }

    /**
     * The column that holds the instance id (root tables).
     */
    public String getLuId() {
        return luId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getNormalTableName() {
        return normalTableName;
    }

    public String getSubTableName() {
        return subTableName;
    }

    public String getTableKeyspace() {
        return tableKeyspace;
    }

    public String getDbInterface() {
        return dbInterface;
    }

    public boolean isRoot() {
        return root;
    }

    public List<String> getPrimaryKeys() {
        return primaryKeys;
    }

    /**
     * The columns of this table that reference the parent.
     */
    public List<String> getLocalParentKeys() {
        return localParentKeys;
    }

    /**
     * The parent's columns that this table references.
     */
    public List<String> getParentKeys() {
        return parentKeys;
    }

    /**
     * The parent tables by name; filled while the configuration is linked.
     */
    public Map<String, TableProperty> getParentTables() {
        return parentTables;
    }

    /**
     * The key column lists the child tables link by; filled while the configuration is linked.
     */
    public Collection<List<String>> getChildMap() {
        return childMap;
    }
}
