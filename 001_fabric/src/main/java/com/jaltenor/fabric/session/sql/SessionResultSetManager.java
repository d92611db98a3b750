/*
 * Tracks the result sets produced through statements and result sets it wraps, so that a session
 * can close them all at once or ask whether any are still open. Each tracked result set is
 * returned inside a delegate whose close removes it from the set. Prefetching swaps the live
 * result set for a fully buffered copy before tracking.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.delegates.PreparedStatementDelegate;
import com.jaltenor.fabric.common.jdbc.delegates.ResultSetDelegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class SessionResultSetManager {
    /**
     * Holds the underlying or buffered result sets, not the delegates handed to callers.
     */
    private Set<ResultSet> set = new HashSet<>();

    public PreparedStatement wrap(PreparedStatement stmt) {
        return wrap(stmt, false);
    }

    /**
     * Only the executeQuery variants and getResultSet have their results wrapped and tracked.
     */
    public PreparedStatement wrap(PreparedStatement stmt, boolean prefetch) {
        return new PreparedStatementDelegate(stmt) {
            @Override
            public ResultSet executeQuery() throws SQLException {
                return wrap(super.executeQuery(), prefetch);
            }

            @Override
            public ResultSet executeQuery(String sql) throws SQLException {
                return wrap(super.executeQuery(sql), prefetch);
            }

            @Override
            public ResultSet getResultSet() throws SQLException {
                ResultSet rs = super.getResultSet();
                return rs == null ? null : wrap(rs, prefetch);
            }
        };

    }

    public ResultSet wrap(ResultSet rs) throws SQLException {
        return wrap(rs, false);
    }

    public ResultSet wrap(ResultSet rs, boolean prefetch) throws SQLException {
        // With prefetch, the source is read fully and closed, and the buffered copy is what gets
        // tracked.
        ResultSet resultSet = prefetch ? PrefetchedResultSet.buffer(rs) : rs;
        set.add(resultSet);
        return new ResultSetDelegate(resultSet) {
            @Override
            public boolean isClosed() throws SQLException {
                // Reports closed only after this delegate's close has removed the result set from
                // the set and the result set itself reports closed.
                return !set.contains(resultSet) && super.isClosed();
            }

            @Override
            public void close() throws SQLException {
                set.remove(resultSet);
                super.close();
            }
        };
    }

    public void close() {
        // Every tracked result set is closed through Util.safeClose, and the set is then emptied.
        set.forEach(Util::safeClose);
        set.clear();
    }

    public boolean hasOpenResultSets() {
        // A result set whose isClosed check yields no value counts as open.
        return set.stream().anyMatch(rs -> !Util.safeExecution(rs::isClosed).orElseGet(() -> false));
    }
}
