/*
 * Wraps a prepared write statement and replaces its parameter metadata. The parameter count is
 * read once from the wrapped statement during construction and sizes params. Parameter types are
 * resolved lazily on the first getParameterType call through FabricWritePreparedTypesCache, keyed
 * by the parsed statement and the count. If that lookup throws, the failure is logged and
 * remembered, and every later type query falls back to the wrapped statement's own metadata.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.antlr4.SQLiteStatement;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.AbstractParameterMetaData;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.common.jdbc.delegates.PreparedStatementDelegate;

import java.lang.reflect.Type;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Objects;

public class FabricWritePreparedStatementDelegate extends PreparedStatementDelegate {

    private static final Log log = Log.a(FabricWritePreparedStatementDelegate.class);
    static final String NOT_SUPPORTED = "this operation is not supported.";

    final SQLiteStatement sqliteStmt;
    final Object[] params;
    private Type[] types;
    private final int paramsCount;
    /**
     * Once set, type lookups stop using the cache and go to the delegate.
     */
    private volatile boolean failedToInit;

    protected FabricWritePreparedStatementDelegate(final SQLiteStatement sqliteStmt, final PreparedStatement preparedStatement) {
        super(preparedStatement);
        this.sqliteStmt = sqliteStmt;
        this.paramsCount = Util.rte(() -> {
            return super.getParameterMetaData().getParameterCount();
        });
        this.params = new Object[paramsCount];
        this.types = null;
    }

    @Override
    public ParameterMetaData getParameterMetaData() {
        return new AbstractParameterMetaData() {
            @Override
            public int getParameterCount() {
                // The count taken at construction, not the delegate's live metadata.
                return params.length;
            }

            @Override
            public int getParameterType(int param) throws SQLException {
                // Types are resolved lazily; fall back to the delegate's metadata if resolution failed
                if (types == null) {
                    try {
                        types = FabricWritePreparedTypesCache.getInstance().get(new FabricWritePreparedTypesCacheKey(sqliteStmt, paramsCount));
                    } catch (Exception e) {
                        log.warn("failed to init parameters types", e);
                        failedToInit = true;
                    }
                }
                if (failedToInit) {
                    return FabricWritePreparedStatementDelegate.super.getParameterMetaData().getParameterType(param);
                }
                // Valid indices run from 1 to params.length; e.g. with 3 parameters, param 3 reads
                // types[2], and 0 or 4 throw.
                checkRange(param);
                return JdbcUtil.typeIdByJavaType(types[param - 1]);
            }
        };
    }


    private void checkRange(final int index) throws SQLException {
        if (this.params == null || this.types == null) {
            throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
        }

        if (index < 1 || index > this.params.length) {
            throw new SQLException("column index out of range [1-" + this.params.length + "]");
        }
    }

    /**
     * Equality combines statement equality with the count, so statements that compare equal share
     * one cached type array.
     */
    static class FabricWritePreparedTypesCacheKey {
        SQLiteStatement sqliteStmt;
        int paramsCount;

        public FabricWritePreparedTypesCacheKey(SQLiteStatement sqliteStmt, int paramsCount) {
            this.sqliteStmt = sqliteStmt;
            this.paramsCount = paramsCount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FabricWritePreparedTypesCacheKey)) return false;
            FabricWritePreparedTypesCacheKey that = (FabricWritePreparedTypesCacheKey) o;
            return paramsCount == that.paramsCount && Objects.equals(sqliteStmt, that.sqliteStmt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sqliteStmt, paramsCount);
        }
    }

}
