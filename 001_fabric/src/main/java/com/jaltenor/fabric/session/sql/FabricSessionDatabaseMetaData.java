/*
 * Wraps a DatabaseMetaData delegate and reports the supplied Connection as its connection. The SQL
 * keywords come from the rows of a "help" query plus a few extra words. For foreign keys, each
 * call reads the LU_FOREIGN_KEY_METADATA setting through "set ?" and then answers either from
 * LuMetaDataUtil or from the delegate.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.common.jdbc.delegates.DatabaseMetaDataDelegate;
import com.jaltenor.fabric.session.metadata.LuMetaDataUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import static com.jaltenor.fabric.common.ParamConvertor.toBool;
import static com.jaltenor.fabric.common.jdbc.JdbcUtil.queryField;
import static com.jaltenor.fabric.session.Options.LU_FOREIGN_KEY_METADATA;
import static java.lang.String.join;
import static java.util.Arrays.asList;

public class FabricSessionDatabaseMetaData extends DatabaseMetaDataDelegate {


    /**
     * This is a static cache shared by all instances, so the first connection that asks fills it
     * for every later caller.
     */
    private static String keywords = null;
    private static List<String> additional = asList("from", "where", "help");
    private final Connection fabricSession;

    public FabricSessionDatabaseMetaData(DatabaseMetaData metaData, Connection connection) {
        super(metaData);
        this.fabricSession = connection;
    }

    @Override
    public Connection getConnection() {
        return fabricSession;
    }

    @Override
    public String getSQLKeywords() throws SQLException {
        return keywords(fabricSession);
    }

    private static String keywords(Connection connection) throws SQLException {
        if (keywords == null) {
            List<String> keywordList = new ArrayList<>();
            // The first column of each row from "help" becomes one keyword.
            JdbcUtil.query(connection, "help").each(rs -> keywordList.add(rs.getString(1)));
            keywordList.addAll(additional);
            // The keywords are sorted before joining, so the extra words are mixed into
            // alphabetical order in the comma-separated string.
            keywordList.sort(String::compareTo);
            keywords = join(",", keywordList);
        }
        return keywords;
    }

    private boolean isLuForeignKey() {
        // The setting is queried on every call, so a change to the option applies to the next key
        // lookup.
        return toBool(queryField(fabricSession, "set ?", LU_FOREIGN_KEY_METADATA.name()));
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        // When the option is on, LuMetaDataUtil answers and the catalog argument is not used.
        if (isLuForeignKey())
            return LuMetaDataUtil.getExportedKeys(schema, table);
        return super.getExportedKeys(catalog, schema, table);
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        if (isLuForeignKey())
            return LuMetaDataUtil.getImportKeys(schema, table);

        return super.getImportedKeys(catalog, schema, table);
    }
}
