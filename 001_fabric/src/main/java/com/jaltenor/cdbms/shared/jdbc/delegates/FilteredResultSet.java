package com.jaltenor.cdbms.shared.jdbc.delegates;

import com.jaltenor.fabric.common.jdbc.delegates.ResultSetDelegate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Predicate;

/**
 * A result set that skips the rows whose values in the named columns do not all pass a
 * predicate. A null predicate passes every row.
 */
public class FilteredResultSet extends ResultSetDelegate {

    private final Predicate<Object> filter;
    private final String[] columns;

    public FilteredResultSet(ResultSet resultSet, Predicate<Object> filter, String[] columns) {
        super(resultSet);
        this.filter = filter;
        this.columns = columns;
    }

    @Override
    public boolean next() throws SQLException {
        while (super.next()) {
            if (accepted()) return true;
        }
        return false;
    }

    private boolean accepted() throws SQLException {
        if (filter == null) return true;
        for (String column : columns) {
            if (!filter.test(getObject(column))) return false;
        }
        return true;
    }
}
