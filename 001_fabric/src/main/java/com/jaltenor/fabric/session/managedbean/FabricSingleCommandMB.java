/*
 * Runs one SQL string that may hold several statements, each ending in ";" followed by a line
 * break, and returns the rows as label-to-value maps. A single parameter iterator is shared across
 * the statements, so each one takes as many values as it has placeholders. Statements that produce
 * no result set add nothing. allResultSets decides whether every row list is returned or only the
 * last one.
 */
package com.jaltenor.fabric.session.managedbean;

import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class FabricSingleCommandMB extends BaseFabricSessionMB {

    /**
     * Used directly as the statement's row limit, so rows beyond it are dropped without any
     * marker.
     */
    private static final int MAX_ROWS = 1000;

    @Endpoint.webService(path="fabric-command", verb={Endpoint.MethodType.POST,Endpoint.MethodType.GET}, produce = {Endpoint.Produce.XML, Endpoint.Produce.JSON})
    public Iterable<Object> executeCommands(
            @Endpoint.param(name="command", description="Fabric query or multiple delimited by ;[eol]", required = true) String command,
            @Endpoint.param(name="params", description="Params to replace ? in the query") Object[] params,
            @Endpoint.param(name="allResultSets", description="True to return all result sets, false for the last result set only") boolean allResultSets
    ) throws SQLException {
        List<Object> l = new ArrayList<>();
        // The iterator is shared by all statements. For example, "select ?;\nselect ?, ?" with
        // params [1,2,3] binds 1 to the first statement and 2 and 3 to the second.
        Iterator<Object> allParams = params == null ? Collections.emptyIterator() : Arrays.asList(params).iterator();
        context().connection();
        // The split needs a line break after the semicolon. For example, "a;\nb" yields "a" and
        // "b", while "a; b" stays one command.
        String[] commands = command.split(";\\s*[\r\n]");//support multiple sql - every command ends with an EOL
        for(String c : commands) {
            List<Object> ll = execute(c, allParams);
            if (ll != null) {
                // A null row list, which means no result set, leaves l unchanged. Without
                // allResultSets, l is replaced by the latest row list, so with no result sets at
                // all the empty list is returned.
                if (allResultSets) {
                    l.add(ll);
                } else {
                    l = ll;
                }
            }
        }

        return l;
    }

    /**
     * Returns null when the first result is an update count rather than a result set.
     * try-with-resources closes the statement after the rows have been copied.
     */
    private List<Object> execute(String command, Iterator<Object> p) throws SQLException {
        try (PreparedStatement ps = context().connection().prepareStatement(command)) {
            setMaxRows(ps);
            bind(ps, p);
            return ps.execute() ? rows(ps): null;
        }
    }

    /**
     * Takes no more values than the statement has placeholders and leaves the rest for later
     * statements. If the iterator is already empty, binding is skipped entirely.
     */
    private void bind(PreparedStatement ps, Iterator<Object> p) throws SQLException {
        if (p.hasNext()) {
            int paramCount = ps.getParameterMetaData().getParameterCount();
            List<Object> params = new ArrayList<>();
            for (int i = 0; i < paramCount; i++) {
                if (!p.hasNext())
                    break;

                params.add(p.next());
            }
            JdbcUtil.bind(ps, params.toArray());
        }
    }

    /**
     * LinkedHashMap keeps the column order. If two columns share a label, the later value replaces
     * the earlier one in the row.
     */
    private List<Object> rows(PreparedStatement ps) throws SQLException {
        try (ResultSet rs = ps.getResultSet()) {
            List<Object> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            int cc = md.getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i=1;i<=cc;i++) {
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    private void setMaxRows(Statement s) {
        try {
            s.setMaxRows(MAX_ROWS);
        } catch (SQLException e) {
            Log.a(FabricSingleCommandMB.class).debug("Can't set max rows", e);
        }
    }

    @Override
    protected String[] tags() {
        return new String[]{"fabric"};
    }

    @Override
    public boolean authorize(AuthenticatedUser user) {
        return true;
    }
}
