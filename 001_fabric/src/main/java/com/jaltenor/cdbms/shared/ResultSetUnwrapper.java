package com.jaltenor.cdbms.shared;

import com.jaltenor.fabric.api.writers.Writers;
import com.jaltenor.fabric.common.Util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The web API writer registered for JDBC result sets: an endpoint that returns a
 * {@link java.sql.ResultSet} is written as its rows, one map of column label to value per row.
 * The result set is closed after it is read.
 */
public class ResultSetUnwrapper implements Writers.Unwrapper<ResultSet> {

    public ResultSetUnwrapper() {
    }

    @Override
    public Class<ResultSet> type() {
        return ResultSet.class;
    }

    @Override
    public Object unwrap(ResultSet rs) throws Exception {
        try {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            int cc = md.getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= cc; i++) {
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } finally {
            Util.safeClose(rs);
        }
    }
}
