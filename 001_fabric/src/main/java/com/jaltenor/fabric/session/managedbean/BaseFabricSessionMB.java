/*
 * Base for managed beans that run SQL on a Fabric session opened for the request's authenticated
 * user. newContext connects that session and wraps it in a LuiContext, and connection() hands the
 * session itself to read, insert, update, delete and setMap. Every write goes through execute,
 * which turns off auto-commit, runs the work, then commits or rolls back and restores auto-commit,
 * so a multi-table insertAll or updateAll succeeds or fails as one unit. SQL text is built with
 * String.format and SqlIdentifier.quoteIfNeeded, while insert and update values are bound as
 * parameters ordered by sorted column name. It also serves LU schema metadata and the LU zip
 * download.
 */
package com.jaltenor.fabric.session.managedbean;

import com.jaltenor.cdbms.dao.LUTypeInfoDao;
import com.jaltenor.cdbms.lut.LuTypeNotFoundException;
import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.fabric.api.ApiResponse;
import com.jaltenor.fabric.api.BaseMB;
import com.jaltenor.fabric.api.context.AuditInfoForApi;
import com.jaltenor.fabric.api.context.Context;
import com.jaltenor.fabric.api.request.ApiRequest;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.common.jdbc.SqlIdentifier;
import com.jaltenor.fabric.common.jdbc.delegates.ResultSetDelegate;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.metadata.LuMetaData;
import com.jaltenor.fabric.session.metadata.LuMetaDataBuilder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public abstract class BaseFabricSessionMB extends BaseMB<BaseFabricSessionMB.LuiContext> {
    /**
     * Sample metadata layout in XML form; no method in this class reads it.
     */
    static final String META_DATA_XML_EXAMPLE = "<Tables>\n" +
            "  <tableName>\n" +
            "    <Columns>\n" +
            "      <columnName>type</columnName>\n" +
            "    </Columns>\n" +
            "    <Keys>\n" +
            "      <Key>\n" +
            "        <type>primary/index</type>\n" +
            "        <unique>true</unique>\n" +
            "        <fields>\n" +
            "          <fields>fieldName</fields>\n" +
            "        </fields>\n" +
            "      </Key>\n" +
            "    </Keys>\n" +
            "    <Links>\n" +
            "      <in>\n" +
            "        <from>\n" +
            "           <table>tableName</table>\n" +
            "           <column>columnName</column>\n" +
            "        </from>\n" +
            "        <to>\n" +
            "           <population>populationName</population>\n" +
            "           <column>columnName</column>\n" +
            "        </to>\n" +
            "      </in>\n" +
            "      <out>\n" +
            "        <from>\n" +
            "           <column>columnName</column>\n" +
            "        </from>\n" +
            "        <to>\n" +
            "           <table>tableName</table>\n" +
            "           <population>populationName</population>\n" +
            "           <column>columnName</column>\n" +
            "        </to>\n" +
            "      </out>\n" +
            "    </Links>\n" +
            "  </ALLERGIES>\n" +
            "<Tables>";
    /**
     * Sample metadata layout in JSON form; no method in this class reads it.
     */
    static final String META_DATA_JSON_EXAMPLE = "{ " +
            "\"tableName\": {" +
            "    \"columns\": {" +
            "      \"column1\": \"type\"," +
            "      \"column2\": \"type\"" +
            "    }," +
            "    \"keys\": [" +
            "      {" +
            "        \"type\": \"<primary|index>\"," +
            "        \"unique\": true," +
            "        \"fields\": [" +
            "          \"fieldName\"" +
            "        ]" +
            "      }" +
            "    ]," +
            "    \"links\": {" +
            "      \"in\": [" +
            "        {" +
            "           \"from\": {" +
            "               \"table\": \"tableName\"," +
            "               \"column\": \"columnName\"" +
            "           }," +
            "           \"to\": {" +
            "               \"population\": \"populationName\"," +
            "               \"column\": \"columnName\"" +
            "           }" +
            "        }" +
            "      ]," +
            "      \"out\": [" +
            "        {" +
            "         \"from\": {" +
            "               \"column\": \"columnName\"" +
            "           }," +
            "           \"to\": {" +
            "               \"table\": \"tableName\"," +
            "               \"population\": \"populationName\"," +
            "               \"column\": \"columnName\"" +
            "           }" +
            "        }" +
            "      ]" +
            "    }" +
            "  }" +
            "}";

    /**
     * One row as a column-name-to-value map; insert and update sort its keys so that the column
     * list and the bound values line up.
     */
    static class Row extends HashMap<String, Object> {
    }

    /**
     * Rows bound for a single table; rows may have different key sets, since each row gets its own
     * INSERT.
     */
    static class Rows extends ArrayList<Row> {

    }

    /**
     * Rows keyed by table name, consumed by insertAll; being a HashMap, the order in which tables
     * are inserted is not defined.
     */
    static class RowsByTable extends HashMap<String, Rows> {
    }

    /**
     * One row per table name, used by updateAll together with a where map keyed by the same table
     * names.
     */
    static class RowByTable extends HashMap<String, Row> {
    }

    @Override
    protected LuiContext newContext(ApiRequest request, ApiResponse response) {
        // The session is opened for the authenticated user with the remote host and protocol of
        // the raw request, and the connect call is run through Util.rte.
        Session session = Util.rte(() -> FabricSessionService.connectUsingAuthenticatedUser(request.getAuthenticatedUser(), ApiRequest.getRemoteHost(request.unwrap()), request.unwrap().getProtocol()));
        return new LuiContext(request, response, session);
    }

    /**
     * Closing the returned ResultSet also closes the Statement that produced it, so callers of
     * read only need to close the result set.
     */
    protected ResultSet wrapResult(ResultSet resultSet) {
        return new ResultSetDelegate(resultSet) {
            @Override
            public void close() throws SQLException {
                // The Statement is fetched before super.close() because JDBC lets getStatement
                // throw once the result set is closed.
                Statement statement = getStatement();
                super.close();
                if (!statement.isClosed()) {
                    statement.close();
                }
            }
        };
    }

    /**
     * Wraps the Session with the AuthenticatedUser and delivers the connection
     */
    public static class LuiContext extends Context.BaseContext {

        /**
         * The Session is also the JDBC Connection returned by connection(), so closing that
         * Connection closes the session.
         */
        private final Session session;

        /**
         * Builds the context and injects the Session into it
         */
        public LuiContext(ApiRequest request, ApiResponse response, Session session) {
            super(request, response);
            this.session = session;
        }

        /**
         * Creates an {@link AuditInfoForApi} object, providing the underlying session's executionId and isInternal
         *
         * @return the audit info
         */
        public AuditInfoForApi auditInfo() {
            return AuditInfoForApi.builder()
                    .setExecutionId(session.executionId())
                    .setIsInternalSession(session.isInternal())
                    .build();
        }

        /**
         * Closes the underlying session
         * @throws Exception on any error
         */
        public void close() throws Exception {
            session.close();
        }

        /**
         * Delivers the underlying session connection
         *
         * @return the session connection
         */
        public Connection connection() {
            return session;
        }

    }

    LuMetaData getLUSchemaJson(String luName) {
        return LuMetaDataBuilder.INSTANCE.getLUSchema(luName);

    }

    LuMetaData getLUSchemaXML(String luName) {
        LuMetaData data = LuMetaDataBuilder.INSTANCE.getLUSchema(luName);
        // For every table, any link entry whose value is empty is set to null in place; for
        // example, a table with no out links gets its out entry replaced by null while a non-empty
        // in entry is kept.
        data.forEach((e, v) -> {
            v.getLinks().entrySet().stream().filter(e1 -> e1.getValue().isEmpty()).forEach(e2 -> e2.setValue(null));
        });
        return data;
    }

    void downloadZip(String luName) throws IOException {
        ApiResponse resp = this.context().response();
        // The whole archive is read into memory; an empty one is reported as
        // LuTypeNotFoundException. For luName Customer the attachment name is
        // Customer-ludbXMLs.zip.
        byte[] zip = LUTypeInfoDao.instance.getZip(luName).readAllBytes();
        if (zip != null && zip.length > 0) {
            resp.setContentType("application/zip");
            resp.setContentLength(zip.length);
            resp.setHeader("Content-Disposition", String.format("attachment;filename=%s-ludbXMLs.zip", luName));
            resp.outputStream().write(zip);
        } else {
            throw new LuTypeNotFoundException(luName);
        }
    }

    /**
     * A non-empty query is run verbatim and every other argument is ignored. Otherwise a SELECT is
     * built: schema main, table ORDERS, columns "id, name", where "id=1", limit 10 gives SELECT
     * id,name FROM main.ORDERS where id=1 LIMIT 10, with identifiers quoted as SqlIdentifier
     * decides. The where text is appended as given, and a null limit adds no LIMIT clause.
     */
    protected ResultSet read(String schema, String table, String columns, String where, String query, Integer limit) throws SQLException {
        SqlIdentifier si = SqlIdentifier.get(this.context().connection());
        StringBuilder builder = new StringBuilder();
        if (Util.isEmpty(query)) {
            String s = Util.isEmpty(columns) ? "*" : convertToQuotedString(columns, si);
            builder.append(String.format("SELECT %s FROM %s.%s", s, si.quoteIfNeeded(schema), si.quoteIfNeeded(table)));
            if (!Util.isEmpty(where)) {
                builder.append(" where ").append(where);
            }
            if (Objects.nonNull(limit)) {
                builder.append(" LIMIT ").append(limit);
            }
        } else {
            builder.append(query);
        }
        // The statement is closed here only on failure; on success it passes to the wrapped result
        // set, which closes it.
        Statement statement = this.context().connection().createStatement();
        try {
            return wrapResult(statement.executeQuery(builder.toString()));
        } catch (SQLException | RuntimeException e) {
            statement.close();
            throw e;
        }
    }

    protected void insertAll(String schema, RowsByTable rowsByTable) throws SQLException {
        // All tables are inserted on one connection inside one transaction, so a failure in any
        // table rolls back every table.
        execute(c -> Util.rte(() -> {
            for (Map.Entry<String, Rows> entry : rowsByTable.entrySet()) {
                String table = entry.getKey();
                Rows rows = entry.getValue();
                insertToTable(schema, table, rows, c);
            }
        }));
    }

    protected void insert(String schema, String table, Rows rows) throws SQLException {
        execute(c -> Util.rte(() -> insertToTable(schema, table, rows, c)));
    }

    void insertToTable(String schema, String table, Rows rows, Connection connection) {
        SqlIdentifier si = SqlIdentifier.get(this.context().connection());
        // Each row becomes its own INSERT. Columns and values are both taken in sorted key order,
        // so row {b=2, a=1} gives (a,b) values (?,?) bound to [1, 2].
        rows.forEach(row -> Util.rte(() -> {
            String columns = row.keySet().stream().sorted().map(element -> si.quoteIfNeeded(element)).collect(Collectors.joining(","));
            String q = String.format("INSERT  INTO %s.%s (%s) values (%s)", si.quoteIfNeeded(schema), si.quoteIfNeeded(table), String.join(",", columns), IntStream.range(0, row.keySet().size()).mapToObj(i -> "?").collect(Collectors.joining(",")));
            Object[] values = row.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).toArray();
            JdbcUtil.execute(connection, q, values);
        }));
    }

    /**
     * Builds one column=? pair per sorted key and passes where through quoteColumnNamesWhere. Row
     * {name=x, age=3} with where "id = 5" gives UPDATE s.t SET age=?,name=? WHERE id = 5 bound to
     * [3, x].
     */
    protected void update(String schema, String table, Row row, String where, Connection connection) throws SQLException {
        SqlIdentifier si = SqlIdentifier.get(connection);
        String[] columns = row.keySet().stream().sorted().toArray(String[]::new);
        String q = String.format("UPDATE %s.%s SET %s WHERE %s",
                si.quoteIfNeeded(schema), si.quoteIfNeeded(table), Stream.of(columns).map(c -> si.quoteIfNeeded(c).concat("=?")).collect(Collectors.joining(",")),
                quoteColumnNamesWhere(where, si));
        Object[] values = row.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).toArray();
        JdbcUtil.execute(connection, q, values);
    }

    protected void update(String schema, String table, Row row, String where) throws SQLException {
        execute(c -> Util.rte(() -> update(schema, table, row, where, c)));
    }

    /**
     * Every table in rows needs an entry in whereMap; a missing one yields a null where,
     * quoteColumnNamesWhere then throws NullPointerException, and execute rolls back the whole
     * batch.
     */
    private void updateAll(String schema, RowByTable rows, Map<String, String> whereMap, Connection connection) throws SQLException {
        for (Map.Entry<String, Row> entry : rows.entrySet()) {
            String tableName = entry.getKey();
            Row row = entry.getValue();
            String where = whereMap.get(tableName);
            update(schema, tableName, row, where, connection);
        }
    }

    protected void updateAll(String schema, RowByTable rows, Map<String, String> whereMap) throws SQLException {
        execute(c -> Util.rte(() -> updateAll(schema, rows, whereMap, c)));
    }

    private void delete(String schema, String table, String where, Connection connection) throws SQLException {
        SqlIdentifier si = SqlIdentifier.get(connection);
        // The where text is required and gets the same column quoting as update.
        String query = String.format("DELETE FROM %s.%s WHERE %s", si.quoteIfNeeded(schema), si.quoteIfNeeded(table), quoteColumnNamesWhere(where, si));
        JdbcUtil.execute(connection, query);
    }

    protected void delete(String schema, String table, String where) throws SQLException {
        execute(c -> Util.rte(() -> delete(schema, table, where, c)));
    }

    /**
     * The consumer cannot throw checked exceptions, so callers wrap their work in Util.rte. The
     * rethrow compiles because only commit throws a checked SQLException here. Rollback runs
     * through Util.safeExecution before the original exception is rethrown, and the finally block
     * puts auto-commit back on after both success and failure.
     */
    private void execute(Consumer<Connection> consumer) throws SQLException {
        Connection connection = this.context().connection();
        connection.setAutoCommit(false);
        try {
            consumer.accept(connection);
            connection.commit();
        } catch (Exception e) {
            Util.safeExecution((Util.WrapProcedure) connection::rollback);
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    protected void setMap(Map<String, String> map){
        if(!Util.isEmpty(map)){
            // Each entry runs as "set ?=?" with the key and value bound as parameters; a map that
            // Util.isEmpty reports as empty runs nothing.
            map.forEach((k, v) -> Util.rte(() ->JdbcUtil.execute(this.context().connection(), "set ?=?", k, v)));
        }
    }

    public static String convertToQuotedString(String input, SqlIdentifier si) {
        // Splits on commas together with any surrounding whitespace and quotes each name, so "id ,
        // name" becomes id,name with each part quoted if needed.
        return Arrays.stream(input.split("\\s*,\\s*"))
                .map(name -> si.quoteIfNeeded(name.trim()))
                .collect(Collectors.joining(","));
    }

    public static String quoteColumnNamesWhere(String conditionString, SqlIdentifier si){
        // Splits on AND (any case, surrounded by whitespace) only where an even number of single
        // quotes follows, that is outside a quoted literal: "id=1 and note='a and b'" becomes "id
        // = 1 AND note = 'a and b'". Conditions joined by OR stay as one piece.
        return Arrays.stream(conditionString.split("(?i)\\s+AND\\s+(?=(?:[^']*'[^']*')*[^']*$)"))
                .map(condition -> quoteConditionColumn(condition, si))
                .collect(Collectors.joining(" AND "));
    }

    /**
     * The left side may not contain =, <, > or !, so "a >= 1" and "a != 1" do not match; DOTALL
     * lets the value span several lines.
     */
    private static final Pattern CONDITION_EQUALS = Pattern.compile("^([^=<>!]+?)\\s*=\\s*(.*)$", Pattern.DOTALL);

    private static String quoteConditionColumn(String condition, SqlIdentifier si) {
        Matcher m = CONDITION_EQUALS.matcher(condition.trim());
        // Only a col = value condition has its column quoted; anything else, such as "x > 3" or "x
        // IN (1,2)", is returned trimmed and unchanged.
        return m.matches() ? si.quoteIfNeeded(m.group(1).trim()) + " = " + m.group(2).trim() : condition.trim();
    }
}
