/*
 * Executes a batch of SQL commands on the context connection and reports one result per command,
 * in order. Each command runs as a PreparedStatement with bound parameters when it has any, or
 * else as a plain Statement. Its outcome becomes a CommandResult holding copied rows, an update
 * count or a captured error. The batch stops after the first failing command, whose error result
 * is still included. The nested Response classes are serialized through their getters; null fields
 * are dropped by serializeNull(false), and result sets are capped at MAX_ROWS rows.
 */
package com.jaltenor.fabric.session.managedbean;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FabricCommandMB extends BaseFabricSessionMB {

    /**
     * This is the number of rows kept per result set. The statement limit is set one higher, so an
     * extra row can reveal that the data was cut off.
     */
    private static final int MAX_ROWS = 10000;
    private static final Log log = Log.a(FabricCommandMB.class);

    /**
     * Holds one request item. When params is null or empty, the command runs as a plain Statement
     * and not as a PreparedStatement.
     */
    private static class Command {
        String command;
        Object[] params;

        @Override
        public String toString() {
            return "Command{" +
                    "command='" + command + '\'' +
                    ", params=" + Arrays.toString(params) +
                    '}';
        }
    }

    /**
     * In XML this serializes as a "response" root element. Results are not wrapped, so each
     * CommandResult appears as its own repeated element.
     */
    @SuppressWarnings("unused")
    @JacksonXmlRootElement(localName = "response")
    private static class Response {
        @SuppressWarnings("unused")
        private static class CommandResult {

            @SuppressWarnings("unused")
            private static class CommandResultSet {
                /**
                 * columns and types are filled in parallel and in column order. The rows are
                 * Object arrays with the same indexing.
                 */
                String[] columns;
                int[] types;
                List<Object> rows;
                /**
                 * This stays null unless rows were dropped, so with null serialization turned off
                 * the field appears only when the result was truncated.
                 */
                Boolean maxRowsReached;

                public String[] getColumns() {
                    return columns;
                }

                public int[] getTypes() {
                    return types;
                }

                public Boolean getMaxRowsReached() {
                    return maxRowsReached;
                }

                public List<Object> getRows() {
                    return rows;
                }

                /**
                 * Copies the column labels and SQL types, mapping JDBC's 1-based indices to
                 * 0-based arrays, then copies rows until MAX_ROWS are held. The result set is
                 * closed in finally, even when reading fails.
                 */
                public CommandResultSet(ResultSet resultSet) throws SQLException {
                    try {
                        rows = new ArrayList<>();
                        ResultSetMetaData md = resultSet.getMetaData();
                        columns = new String[md.getColumnCount()];
                        types= new int[columns.length];
                        for (int i=0;i<columns.length;i++) {
                            columns[i]=md.getColumnLabel(i+1);
                            types[i]=md.getColumnType(i+1);
                        }
                        while (resultSet.next()) {
                            // The check runs only after next() has returned a further row. With
                            // 10001 available rows, 10000 are kept and the flag is set. With
                            // exactly 10000, the loop ends normally and the flag stays null.
                            if (rows.size() >= MAX_ROWS) {
                                maxRowsReached = true;
                                break;
                            }
                            Object[] row = new Object[columns.length];
                            for (int i=0;i<columns.length;i++) {
                                row[i] = resultSet.getObject(i+1);
                            }
                            rows.add(row);
                        }
                    } finally {
                        Util.safeClose(resultSet);
                    }
                }
            }

            /**
             * Captures a failure for the response, including the full printed stack trace as a
             * string.
             */
            private static class CommandError {
                String message;
                String stacktrace;

                public CommandError(Throwable e) {
                    message = e.getMessage();
                    // Messages that are null or shorter than 5 characters are replaced by
                    // e.toString(), which adds the exception class name. A message such as "abc"
                    // would otherwise be uninformative.
                    if (message == null || message.length() < 5) {
                        message = e.toString();
                    }
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    stacktrace = sw.toString();
                }
            }

            /**
             * Each constructor sets at most one of these three fields. resultSet can also stay
             * null when the statement produced no result set.
             */
            CommandResultSet resultSet;
            Integer rowsAffected;
            CommandError error;
            /**
             * This is the elapsed Time.now() difference since start, narrowed to int.
             */
            final int duration;

            public CommandResult(ResultSet resultSet, long start) throws SQLException {
                if (resultSet != null) {
                    this.resultSet = new CommandResultSet(resultSet);
                }
                duration = duration(start);
            }

            public CommandResult(int result, long start) {
                rowsAffected = result;
                duration = duration(start);
            }

            public CommandResult(Throwable e, long start) {
                error = new CommandError(e);
                duration = duration(start);
            }

            private int duration(long start) {
                return (int) (Time.now() - start);
            }

            public CommandResultSet getResultSet() {
                return resultSet;
            }

            public CommandError getError() {
                return error;
            }

            public Integer getRowsAffected() {
                return rowsAffected;
            }

            public int getDuration() {
                return duration;
            }
        }

        /**
         * Results appear in execution order, and the last one may be the error that stopped the
         * batch.
         */
        CommandResult[] results;

        @SuppressWarnings("unused")
        @JacksonXmlElementWrapper(useWrapping = false)
        public CommandResult[] getResults() {
            return results;
        }

        public Response(CommandResult[] results) {
            this.results = results;
        }
    }

    /**
     * Runs the given commands in order. Fields left null in the results are omitted from the
     * output.
     */
    @Endpoint.webService(path="fabric-commands", verb= Endpoint.MethodType.POST, produce = {Endpoint.Produce.XML, Endpoint.Produce.JSON})
    @Endpoint.serializeNull(false)
    public Response executeCommands(@Endpoint.param(name="commands", description="fabric query", required = true) Command[] commands) {
        return new Response(executeUntilError(commands, Time.now()));
    }

    /**
     * Each command is timed from its own Time.now(). For example, with three commands where the
     * second fails, two results are returned and the third command never runs.
     */
    private Response.CommandResult[] executeUntilError(Command[] commands, long start) {
        List<Response.CommandResult> results = new ArrayList<>();
        for (Command command: commands) {
            Response.CommandResult result = executeCommand(command, Time.now());
            results.add(result);
            if (result.error != null) {
                break;
            }
        }
        return results.toArray(new Response.CommandResult[0]);
    }

    /**
     * Catching Throwable and turning it into an error result lets the batch loop stop cleanly,
     * without the endpoint itself throwing.
     */
    private Response.CommandResult executeCommand(Command command, long start) {
        try {
            return resultFromStatement(statementExecute(command), start);
        } catch (Throwable e) {
            log.error(e);
            return new Response.CommandResult(e, start);
        }
    }

    /**
     * JDBC reports an update count of -1 when the current result is a result set or when there are
     * no results. In that case getResultSet is used, and it may return null. The statement is
     * closed in finally only after CommandResultSet has copied the rows, because closing a
     * statement also closes its result set.
     */
    private Response.CommandResult resultFromStatement(Statement statement, long start) throws SQLException {
        try {
            int result = statement.getUpdateCount();
            if (result == -1) {
                return new Response.CommandResult(statement.getResultSet(), start);
            } else {
                return new Response.CommandResult(result, start);
            }
        } finally {
            Util.safeClose(statement);
        }

    }

    /**
     * On success the open statement is handed to the caller, and resultFromStatement closes it. On
     * failure it is closed here before the exception is rethrown.
     */
    private Statement statementExecute(Command command) throws SQLException {
        Connection connection = context().connection();
        if (command.params!=null && command.params.length>0) {
            PreparedStatement ps = connection.prepareStatement(command.command);
            setMaxRows(ps);
            try {
                JdbcUtil.bind(ps, command.params);
                ps.execute();
                return ps;
            } catch (Exception e) {
                Util.safeClose(ps);
                throw e;
            }

        } else {
            Statement statement = connection.createStatement();
            setMaxRows(statement);
            try {
                statement.execute(command.command);
                return statement;
            } catch (Exception e) {
                Util.safeClose(statement);
                throw e;
            }
        }

    }

    /**
     * A driver that rejects the limit is only logged at debug level. The MAX_ROWS check in
     * CommandResultSet still caps what is returned.
     */
    private void setMaxRows(Statement s) {
        try {
            s.setMaxRows(MAX_ROWS+1);
        } catch (SQLException e) {
            Log.a(FabricCommandMB.class).debug("Can't set max rows", e);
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
