/*
 * Caches, per prepared-write key, the Java type of each bound parameter, worked out from the
 * target table's column metadata. A single shared instance is created lazily by the holder class.
 * get hands the key to a Guava LoadingCache whose size is bounded by a global property. On a miss,
 * the loader passes the key's parsed statement and parameter count to initTypes.
 */
package com.jaltenor.fabric.session.sql;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.jaltenor.antlr4.SQLiteStatement;
import com.jaltenor.cdbms.shared.GlobalProperties;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.fabricdb.metadata.Column;
import com.jaltenor.fabric.fabricdb.metadata.Schema;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class FabricWritePreparedTypesCache {

    /**
     * Entries beyond the configured maximum are evicted by Guava, and the next get for an evicted
     * key runs initTypes again.
     */
    private final LoadingCache<FabricWritePreparedStatementDelegate.FabricWritePreparedTypesCacheKey, Type[]> fabricWritePrepStmtCache = CacheBuilder.newBuilder()
            .maximumSize(GlobalProperties.getInstance().FABRIC_WRITE_PREPARED_TYPES_CACHE_LIMIT)
            .build(new CacheLoader<FabricWritePreparedStatementDelegate.FabricWritePreparedTypesCacheKey, Type[]>() {
                @Override
                public Type[] load(FabricWritePreparedStatementDelegate.FabricWritePreparedTypesCacheKey key) {
                    return initTypes(key.sqliteStmt, key.paramsCount);
                }
            });

    /**
     * The JVM initializes this holder class on the first getInstance call, so INSTANCE is built
     * once and lazily, without explicit locking.
     */
    private static class FabricWritePreparedTypesCacheHolder {
        private static final FabricWritePreparedTypesCache INSTANCE = new FabricWritePreparedTypesCache();
    }

    public static FabricWritePreparedTypesCache getInstance() {
        return FabricWritePreparedTypesCache.FabricWritePreparedTypesCacheHolder.INSTANCE;
    }

    private FabricWritePreparedTypesCache() {}

    // resolve the Java type of each statement parameter from the target table's column metadata
    private Type[] initTypes(SQLiteStatement sqliteStmt, int paramsCount) {
        // The array is sized by paramsCount. Slots that no column fills stay null, and filling
        // more slots than paramsCount throws ArrayIndexOutOfBoundsException.
        Type[] types = new Type[paramsCount];
        String schemaName = sqliteStmt.getSchema();
        String tableName = sqliteStmt.getTable();
        Schema schema = null;
        // When the statement names no schema, the schema is derived from the table name.
        if (Util.isEmpty(schemaName)) {
            schemaName = FabricTransaction.deployedSchemaFromTable(tableName);
        }
        schema = SchemaMetadata.instance().getSchema(schemaName);
        // An unknown schema fails the load, so the cache stores no entry for this key.
        if (schema == null) {
            throw new IllegalArgumentException(String.format("schema metadata not found for '%s'", schemaName));
        }
        Column[] columns = schema.getTable(tableName).columns;
        // An AtomicInteger is used because the lambda at the forEach below needs an effectively
        // final counter that it can still advance.
        AtomicInteger index = new AtomicInteger(0);
        List<SQLiteStatement.WriteInfo> writes = sqliteStmt.getWrites();
        // For implicit writes, write i is paired with columns[i] by position. Only writes whose
        // value is a parameter use a slot: with columns a, b, c and only a and c parameterized,
        // types = [type(a), type(c)].
        if (sqliteStmt.isImplicitWrite()) {
            for (int i = 0; i < writes.size(); i++) {
                SQLiteStatement.WriteInfo writeInfo = writes.get(i);
                if (writeInfo.getValueInfo().parameterInfo() != null) {
                    types[index.getAndIncrement()] = JdbcUtil.javaTypeByTypeID(columns[i].type.jdbcTypeId);
                }
            }
        } else {
            // Types are filled in this order: every parameterized written column first, then every
            // parameterized WHERE column.
            Stream<String> sqlColumns = Stream.concat(sqliteStmt.getParameterizedWrites().stream().map(SQLiteStatement.WriteInfo::getColumnName), sqliteStmt.getParameterizedWhereColumns().stream().map(SQLiteStatement.ColumnInfo::getColumnName));
            sqlColumns.forEach(columnName -> {
                // Names match case-insensitively. findFirst keeps encounter order even on a
                // parallel stream. A name with no matching column uses no slot, so later types
                // shift one place left.
                Optional<Column> column = Arrays.stream(columns).filter(col -> columnName.equalsIgnoreCase(col.name)).parallel().findFirst();
                column.ifPresent(value -> types[index.getAndIncrement()] = JdbcUtil.javaTypeByTypeID(value.type.jdbcTypeId));
            });
        }
        return types;
    }

    /**
     * A checked failure in the loader surfaces as ExecutionException, and an unchecked one such as
     * IllegalArgumentException as Guava's UncheckedExecutionException.
     */
    public Type[] get(FabricWritePreparedStatementDelegate.FabricWritePreparedTypesCacheKey key) throws ExecutionException {
        return fabricWritePrepStmtCache.get(key);
    }

}
