/*
 * Checks a finder configuration file and records each finding in a caller-supplied list as a row
 * of null, a level ("INFO", "WARN" or "ERROR") and a message. run registers legacy encryption and
 * picks a mode. In one mode it only checks that the XML loads. In the other it loads the XML and
 * compares each configured table with the columns and primary keys read from Oracle dictionary
 * views. Both modes load the XML into the shared TableProperties test instance, which the table
 * checks then read. Connections are cached per DB interface name and closed once table validation
 * ends. All names are compared in lower case.
 */
package com.jaltenor.fabric.session.debug;

import com.jaltenor.cdbms.boot.FabricEncryptionSystem;
import com.jaltenor.cdbms.config.LuTablesMap;
import com.jaltenor.cdbms.config.TableProperties;
import com.jaltenor.cdbms.config.TablesCache;
import com.jaltenor.cdbms.finder.GlobalSettingDao;
import com.jaltenor.cdbms.finder.TableProperty;
import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.lut.DbInterface;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;

import java.io.File;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each run call overwrites stagingFile and res, so every helper and isSameTable report into the
 * list passed to the most recent run.
 */
public class MdbFinderValidator {

    protected static Log log = Log.a(MdbFinderValidator.class);

    /**
     * Binds the table name as parameter 1 and the owner as parameter 2, which is the order
     * prepareQuery sets them in.
     */
    private static final String GET_COLUMN_LIST_QUERY = "select column_name from all_tab_cols where table_name = ? and owner = ?";

    /**
     * Joins constraints to their columns by name and owner, keeping only type 'P' constraints, so
     * it returns the primary key columns; the parameters are bound in the same order as the column
     * query.
     */
    private static final String GET_PRIMARY_KEY_COLUMNS_QUERY = "select cols.column_name from all_constraints cons, all_cons_columns cols\n" +
            "where cols.table_name = ?\n" +
            "and cols.owner = ?\n" +
            "and cons.constraint_type = 'P'\n" +
            "and cons.constraint_name = cols.constraint_name\n" +
            "and cons.owner = cols.owner";

    /**
     * JDBC columns are 1-based, and both queries select the column name as their only column.
     */
    private static final int COLUMN_NAME_INDEX = 1;

    /**
     * When true, validateTable skips the warning for a configured key that exists as a column but
     * is not part of the source primary key.
     */
    private boolean skipPkValidation;
    private File stagingFile;
    /**
     * Keyed by DB interface name, so tables that share an interface reuse one connection until
     * closeConnections runs.
     */
    private Map<String, Connection> connectionMap;
    private List<Object[]> res;

    public MdbFinderValidator() {
        skipPkValidation = false;
        connectionMap = new HashMap<>();

    }

    /**
     * Chooses the mode in run: false checks only the XML structure, true also checks the tables
     * against the source database.
     */
    private boolean isSourceUse = false;

    /**
     * Returns 1 when the XML fails to load or an exception escapes; otherwise 0. Only
     * validateXmlStructure's result sets the status, so in table mode the findings appear only as
     * rows in res.
     */
    public int run(LUType lut, String testFile, List<Object[]> res) {
        int status = 0;
        stagingFile = new File(testFile);
        this.res = res;
        // Backward compatibility
        FabricEncryptionSystem.registerLegacyEncryption();

        // Any Exception becomes an ERROR row and status 1, and execution still reaches the
        // unregister call below.
        try {
            if (isSourceUse)
                validateTables(lut);
            else
                status = validateXmlStructure();
        } catch(Exception e){
            res.add(new Object[]{null, "ERROR", "Failed MdbFinderValidator on " + e.getMessage()});
            log.error("Failed MdbFinderValidator on ", e);
            status = 1;
        }

        // Backward compatibility
        FabricEncryptionSystem.unRegisterLegacyEncryption();
        return status;
    }


    /**
     * Adds an ERROR row and returns null when the name is empty, the interface is not a
     * DbInterface, or its simple driver name is not exactly "oracle". Otherwise it returns the
     * cached connection, or opens and caches one on first use.
     */
    private Connection getConnection(String dbInterfaceName, LUType luType) throws SQLException {
        FabricInterface inter = InterfacesManager.getInstance().getInterface(dbInterfaceName, null);
        // Validating
        if (Utils.isEmptyString(dbInterfaceName)) {
            res.add(new Object[]{null, "ERROR", String.format("Missing DbInterface for %s", luType.luName)});
            return null;
        }
        if (!(inter instanceof DbInterface)) {
            res.add(new Object[]{null, "ERROR", String.format("Unsupported interface type for DBInterface %s", dbInterfaceName)});
            return null;
        }
        // The comparison is case-sensitive, so only the lowercase string "oracle" passes.
        if (!(((DbInterface) inter).getSimpleDriverName()).equals("oracle")) {
            res.add(new Object[]{null, "ERROR", String.format("Unsupported interface named %s for DBInterface %s",((DbInterface) inter).getSimpleDriverName(), dbInterfaceName)});
            return null;
        }

        // A cache hit skips both the log line and opening a new connection.
        Connection connection = connectionMap.get(dbInterfaceName);
        if (connection == null) {
            log.info("Validate using Db Connection [{}]", inter.getName());
            connection = inter.getDbConnection();
            connectionMap.put(dbInterfaceName, connection);
        }
        return connection;
    }

    /**
     * Returns 0 or 1 rather than throwing for an invalid file. java.io.File.length is 0 both for
     * an empty file and for a file that does not exist, and either case is reported as empty and
     * valid without loading anything.
     */
    private int validateXmlStructure() throws Exception {
        String fileName = stagingFile.getName();
        if (stagingFile.length() == 0) {
            res.add(new Object[]{null, "INFO", String.format("Configuration file {%s} is empty and valid.", fileName)});
            return 0;
        }
        // A fresh test instance is created before loading, and later getTestInstance calls,
        // including those in validateTables, read this instance.
        TableProperties.newTestInstance();
        TableProperties.getTestInstance()
                .loadConfiguration(Paths.get(stagingFile.getAbsolutePath()), false, null);
        if (!TableProperties.getTestInstance().allConfigurationsLoadedSuccessfully()) {
            res.add(new Object[]{null, "ERROR", String.format("Configuration file {%s} is not valid. Please fix the issues in the xml file before proceeding", fileName)});
            return 1;
        }
        return 0;
    }

    // Prepares a query that takes the table name and the owner as bound parameters
    private PreparedStatement prepareQuery(Connection connection, String query, String tableName, String owner) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(query);
        // If binding fails the statement is closed here, because the caller's try-with-resources
        // never receives it.
        try {
            statement.setString(1, tableName);
            statement.setString(2, owner);
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
        return statement;
    }


    /**
     * Goes through each LU in the loaded cache and each table in it. A table is skipped with a
     * WARN if it has no DB interface or its keyspace is global. Otherwise the method reads the
     * table's columns, its primary key columns and the first parent's columns, then passes them to
     * validateTable. An LU fails if any of its tables fails, and one exception marks the whole
     * result false and stops the remaining LUs.
     */
    private boolean validateTables(LUType luType) throws Exception {
        validateXmlStructure();
        boolean validLuList = true;

        try {
            log.info("Validate tables according to the configuration xml");
            TablesCache allTablesCache = TableProperties.getTestInstance().getCache();
            for (Map.Entry<String, LuTablesMap> cacheEntry : allTablesCache.entrySet()) {
                LuTablesMap tablesMap = cacheEntry.getValue();
                boolean isValidated = true;
                for (List<TableProperty> tablePropertyList : tablesMap.values()) {
                    for (TableProperty tableProperty : tablePropertyList) {
                        if (Utils.isEmptyString(tableProperty.getDbInterface())) {
                            res.add(new Object[]{null, "WARN", String.format("%s is SOR table, DBInterface is not set, not validating", tableProperty.getTableName())});
                            continue;
                        }
                        // The connection is fetched before the global keyspace check, so a table
                        // that is later skipped as global can still open and cache a connection.
                        Connection connection = getConnection(tableProperty.getDbInterface(), luType);

                        HashSet<String> columnSet = new HashSet<>();
                        HashSet<String> primaryKeysColumnSet = new HashSet<>();
                        // The keyspace is bound as the Oracle owner in every query, including the
                        // parent table query further down.
                        String keyspace = tableProperty.getTableKeyspace();
                        if (GlobalSettingDao.isGlobal(keyspace)) {
                            res.add(new Object[]{null, "WARN", String.format("Lu %s configuration has a global settings template %s. %s table wont be validated", cacheEntry.getKey(), keyspace, tableProperty.getTableName())});
                            continue;
                        }

                        String tableName = tableProperty.getTableName();
                        try (PreparedStatement statement = prepareQuery(connection, GET_COLUMN_LIST_QUERY, parseTableName(tableName), keyspace);
                             ResultSet resultSet = statement.executeQuery()) {

                            while (resultSet.next()) {
                                // Lowercasing lets the configured names match regardless of case;
                                // for example "CUST_ID" from the source matches a configured
                                // "cust_id".
                                columnSet.add(resultSet.getString(COLUMN_NAME_INDEX).toLowerCase());
                            }

                            try (PreparedStatement pkStatement = prepareQuery(connection, GET_PRIMARY_KEY_COLUMNS_QUERY, parseTableName(tableName), keyspace);
                                 ResultSet pkResultSet = pkStatement.executeQuery()) {

                                while (pkResultSet.next()) {
                                    primaryKeysColumnSet.add(pkResultSet.getString(COLUMN_NAME_INDEX).toLowerCase());
                                }
                            }

                            // Only the first parent table is validated
                            HashSet<String> parentColumnSet = new HashSet<>();
                            TableProperty parentTableProperty = null;
                            // Takes the first value in the parent map's iteration order. With no
                            // parent, parentColumnSet stays empty and parentTableProperty stays
                            // null.
                            Iterator<TableProperty> iterator = tableProperty.getParentTables().values().iterator();
                            if (iterator.hasNext()) {
                                parentTableProperty = iterator.next();
                                if (parentTableProperty != null) {
                                    try (PreparedStatement pStatement = prepareQuery(connection, GET_COLUMN_LIST_QUERY, parseTableName(parentTableProperty.getTableName()), keyspace);
                                         ResultSet pResultSet = pStatement.executeQuery()) {
                                        while (pResultSet.next()) {
                                            parentColumnSet.add(pResultSet.getString(COLUMN_NAME_INDEX).toLowerCase());
                                        }
                                    }
                                }
                            }
                            // Compound &= always evaluates the right side, so every table is still
                            // validated and reported after an earlier table has failed.
                            isValidated &= validateTable(tableProperty, parentTableProperty, columnSet, primaryKeysColumnSet, parentColumnSet);

                        }
                    }
                }
                // One failing LU leaves validLuList false, but the loop goes on to the next LU.
                validLuList &= isValidated;
                if (!isValidated)
                    res.add(new Object[]{null, "ERROR", String.format("Oracle tables validation for LU {%s} did not pass", cacheEntry.getKey())});
            }
        } catch (Exception e) {
            validLuList = false;
            log.error("Validation failed with error", e);
            res.add(new Object[]{null, "ERROR", String.format("Failed to validate the xml structure in Oracle with the following exception {%s}, check log for error", e.getMessage())});
         } finally {
             closeConnections();

        }
        return validLuList;

    }


    /**
     * Reports each mismatch between a table and its alias and returns false if any are found. The
     * LUID is compared only for root tables, and the key lists are compared with equals. Child
     * maps are compared first by size and then pairwise in iteration order, stopping at the first
     * differing child list. res must already have been set by a run call.
     */
    public boolean isSameTable(TableProperty tableProperty, TableProperty aliasTableProperty) {
        boolean isValid = true;
        if (tableProperty.isRoot() && !tableProperty.getLuId().equals(aliasTableProperty.getLuId())) {
            res.add(new Object[]{null, "ERROR", String.format("Alias table {%s} does not have the same Luid column", tableProperty.getNormalTableName())});
            isValid = false;
        }
        if (!tableProperty.getPrimaryKeys().equals(aliasTableProperty.getPrimaryKeys())) {
            res.add(new Object[]{null, "ERROR", String.format("Alias table {%s} does not have the same primary keys", tableProperty.getNormalTableName())});
            isValid = false;
        }
        if (!tableProperty.getLocalParentKeys().equals(aliasTableProperty.getLocalParentKeys())) {
            res.add(new Object[]{null, "ERROR", String.format("Alias table {%s} does not have the same local parent keys", tableProperty.getNormalTableName())});
            isValid = false;
        }

        if (!tableProperty.getParentKeys().equals(aliasTableProperty.getParentKeys())) {
            res.add(new Object[]{null, "ERROR", String.format("Alias table {%s} does not have the same parent keys", tableProperty.getNormalTableName())});
            isValid = false;
        }

        if (tableProperty.getChildMap().size() != aliasTableProperty.getChildMap().size()) {
            res.add(new Object[]{null, "ERROR", String.format("Alias table {%s} does not have the same child set number", tableProperty.getNormalTableName())});
            isValid = false;
        } else {
            // The sizes are equal here, so both iterators run out together and only their order
            // decides which lists are paired.
            Iterator<List<String>> c1Itr = tableProperty.getChildMap().iterator();
            Iterator<List<String>> c2Itr = aliasTableProperty.getChildMap().iterator();
            while (c1Itr.hasNext() && c2Itr.hasNext()) {
                List<String> c1 = c1Itr.next();
                List<String> c2 = c2Itr.next();

                if (c1.equals(c2) == false) {
                    res.add(new Object[]{null, "ERROR", String.format("Alias table {%s} does not have the same child column set {%s}", tableProperty.getNormalTableName(), c1.toString())});
                    isValid = false;
                    break;
                }
            }
        }
        return isValid;
    }

    private void closeConnections() {
        // Closes every cached connection through Util.safeClose.
        connectionMap.values().forEach(Util::safeClose);
    }

    /**
     * Drops everything from the last occurrence of TableProperties.tableAppender onward, and
     * returns the name unchanged when the appender is absent.
     */
    private String parseTableName(String tableName) {
        int pos = tableName.lastIndexOf(TableProperties.tableAppender);
        if (pos != -1)
            tableName = tableName.substring(0, pos);
        return tableName;
    }

    /**
     * An empty column set means the table was not found, so the method returns false at once. The
     * method then checks that the LUID column exists (root tables only), that each primary key and
     * local parent key is a column, and, for non-root tables, that each parent key is a column of
     * the parent. For example, if the configured primary key "ID" is among the columns {id, name}
     * but not in the source primary key, only a WARN is added and the result stays true.
     */
    private boolean validateTable(TableProperty tableProperty, TableProperty parentTableProperty, HashSet<String> columnSet, HashSet<String> primaryKeyColumnSet, HashSet<String> parentColumnSet) {
        boolean isValid = true;
        String tableName = tableProperty.getTableName();
        tableName = parseTableName(tableName);
        if (columnSet.isEmpty()) {
            res.add(new Object[]{null, "ERROR", String.format("Table {%s.%s} does not exist in source", tableProperty.getTableKeyspace(), tableName)});
            return false;
        }
        if (tableProperty.isRoot() && !columnSet.contains(tableProperty.getLuId().toLowerCase())) {
            isValid = false;
            res.add(new Object[]{null, "ERROR", String.format("LUID {%s} does not exist at table name {%s}", tableProperty.getLuId(), tableName)});
        }

        for (String key : tableProperty.getPrimaryKeys()) {
            if (!columnSet.contains(key.toLowerCase())) {
                isValid = false;
                res.add(new Object[]{null, "ERROR", String.format("Primary key {%s} does not exist at table name {%s}", key, tableName)});
            } else if (!skipPkValidation && !primaryKeyColumnSet.contains(key.toLowerCase())) {
                // A key missing from the source primary key is only a warning
                res.add(new Object[]{null, "WARN", String.format("Primary key {%s} is not a primary key at the source table name {%s}", key, tableName)});
            }
        }

        for (String localParentKey : tableProperty.getLocalParentKeys()) {
            if (!columnSet.contains(localParentKey.toLowerCase())) {
                isValid = false;
                res.add(new Object[]{null, "ERROR", String.format("Local parent key {%s} does not exist at table name {%s}", localParentKey, tableName)});
            }
        }

        // A root table has no parent, so its parent key checks are skipped.
        if (tableProperty.isRoot()) {
            //validate parent table keys only in non-root tables
            return isValid;
        }
        // An empty set covers both a table with no parent and a parent missing from the source.
        // Returning here also prevents parentTableProperty, which is null when there is no parent,
        // from being used on the next lines.
        if (parentColumnSet.isEmpty()) {
            res.add(new Object[]{null, "ERROR", String.format("Parent table for table {%s} in LU {%s} does not exist in source", tableProperty.getNormalTableName(), tableProperty.getLuName())});
            return false;
        }

        String parentTableName = parentTableProperty.getTableName();
        parentTableName = parseTableName(parentTableName);

        // Each missing parent key is reported separately, so all of them are listed before false
        // is returned.
        for (String parentKey : tableProperty.getParentKeys()) {
            if (!parentColumnSet.contains(parentKey.toLowerCase())) {
                isValid = false;
                res.add(new Object[]{null, "ERROR", String.format(" Parent key {%s} does not exist at table name {%s}, keyspace {%s}", parentKey, parentTableName, parentTableProperty.getTableKeyspace())});
            }
        }

        return isValid;
    }
}
