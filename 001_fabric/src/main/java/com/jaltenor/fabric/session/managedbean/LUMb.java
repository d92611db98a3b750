/*
 * Exposes REST endpoints under the bean name "lu" for reading, inserting, updating and deleting
 * rows of one LU instance, identified by luName and iid, and for describing an LU's schema. Each
 * row endpoint runs the same sequence: it applies the optional session scope through set or
 * setMap, runs GET for luName.iid on the context connection, and then hands off to the inherited
 * read, insert, insertAll, update or delete helper. deleteAll skips that sequence and issues its
 * own delete-instance statement. The metadata endpoints check READ permission before they build
 * the schema. authorize decides whether a user may use the bean at all, by checking READ or ALL
 * rights across LU types.
 */
package com.jaltenor.fabric.session.managedbean;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.authorization.AuthorizationServices;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.metadata.LuMetaData;
import com.jaltenor.fabric.session.security.PermissionVerifier;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LUMb extends BaseFabricSessionMB {

    /**
     * Sample XML payload attached to the readAll result metadata; the code references it only
     * inside that annotation.
     */
    private static final String READ_ALL_XML = "<TABLES>\r\n" + "\t<TABLE name=\"Patiens\">\r\n" + "\t\t<ROW>\r\n"
            + "\t\t\t<COLUMN NAME=\"PATIENT_ID\">1</COLUMN>\r\n"
            + "\t\t\t<COLUMN NAME=\"INVOICE_ID\">1111</COLUMN>\r\n" + "\t\t</ROW>\r\n"
            + "\t\t<ROW>\r\n" + "\t\t\t<COLUMN NAME=\"PATIENT_ID\">2</COLUMN>\r\n"
            + "\t\t\t<COLUMN NAME=\"INVOICE_ID\">2222</COLUMN>\r\n" + "\t\t</ROW>\r\n"
            + "\t\t<ROW>\r\n" + "\t\t\t<COLUMN NAME=\"PATIENT_ID\">3</COLUMN>\r\n"
            + "\t\t\t<COLUMN NAME=\"INVOICE_ID\">3333</COLUMN>\r\n" + "\t\t</ROW>\r\n" + "\t</TABLE>\r\n"
            + "\t<TABLE name=\"Clients\">\r\n" + "\t\t<ROW>\r\n"
            + "\t\t\t<COLUMN NAME=\"CLIENT_ID\">10</COLUMN>\r\n"
            + "\t\t\t<COLUMN NAME=\"INVOICE_ID\">10101010</COLUMN>\r\n" + "\t\t</ROW>\r\n"
            + "\t\t<ROW>\r\n" + "\t\t\t<COLUMN NAME=\"CLIENT_ID\">20</COLUMN>\r\n"
            + "\t\t\t<COLUMN NAME=\"INVOICE_ID\">20202020</COLUMN>\r\n" + "\t\t</ROW>\r\n"
            + "\t\t<ROW>\r\n" + "\t\t\t<COLUMN NAME=\"CLIENT_ID\">30</COLUMN>\r\n"
            + "\t\t\t<COLUMN NAME=\"INVOICE_ID\">30303030</COLUMN>\r\n" + "\t\t</ROW>\r\n" + "\t</TABLE>\r\n"
            + "</TABLES>";

    /**
     * Sample JSON payload for the readAll result metadata, likewise used only in the annotation.
     */
    private static final String READ_ALL_JSON = "[{\r\n" + "\t\"tableName1\": [\r\n" + "\t\t{\r\n"
            + "\t\t\t\"columnName1\":\"value1\"\r\n" + "\t\t}\r\n" + "\t]\r\n" + "},{\r\n"
            + "\t\"tableName2\": [\r\n" + "\t\t{\r\n"
            + "\t\t\t\"columnName2\":\"value2\"\r\n" + "\t\t}\r\n" + "\t]\r\n" + "}]";

    @Override
    public String name() {
        return "lu";
    }

    /**
     * Runs the statement GET ?.? with luName and iid bound in that order on the context
     * connection. Every row endpoint calls it after applying the scope and before its read or
     * write, so a failing GET throws SQLException and the endpoint stops there.
     */
    private void get(String luName, String iid) throws SQLException {
        JdbcUtil.execute(context().connection(), "GET ?.?", luName, iid);
    }

    /**
     * Turns "key,value" strings into a map for setMap, and does nothing for a null array. Each
     * entry is split on every comma and kept only if that yields exactly two parts: "a,1" gives
     * a=1, while "a", "a," (the trailing empty part is removed) and "a,1,2" are dropped silently.
     * Two entries with the same key, such as "a,1" and "a,2", make Collectors.toMap throw
     * IllegalStateException before setMap is reached.
     */
    private void set(String[] set) {
        if (Objects.isNull(set)) return;

        Map<String, String> map = Stream.of(set)
                .map(s -> s.split(","))
                .filter(s -> s.length == 2)
                .collect(Collectors.toMap(s -> s[0], s -> s[1]));
        setMap(map);
    }

    @Endpoint.webService(path = "{luName}/{iid}", verb = Endpoint.MethodType.GET)
    @Endpoint.resultMetaData.List({
            @Endpoint.resultMetaData(mediaType = Endpoint.Produce.JSON, example = READ_ALL_JSON),
            @Endpoint.resultMetaData(mediaType = Endpoint.Produce.XML, example = READ_ALL_XML)
    })
    public Map<String, ResultSet> readAll(
            @Endpoint.param(name = "luName", description = "LU name", required = true) String luName,
            @Endpoint.param(name = "iid", description = "iid to read", required = true) String iid,
            @Endpoint.param(name = "query", description = "SQL query") String query,
            @Endpoint.param(name = "set", description = "set session cope") String[] set,
            @Endpoint.param(name = "limit", description = "result rows limit") Integer limit) throws SQLException {
        set(set);
        get(luName, iid);

        // A non-empty query replaces the per-table reads: the result is a one-entry map under the
        // key "query", produced by read with empty table, fields and where.
        if (!Util.isEmpty(query)) return Util.map("query", read(luName, "", "", "", query, limit));

        List<String> tables = new ArrayList<>();
        // Table names come from DESCRIBE SCHEMA, with luName formatted straight into the statement
        // text. The describe result is iterated in full into the list before any table read
        // starts, and names beginning with "_k2_" are left out.
        JdbcUtil.query(context().connection(), String.format("DESCRIBE SCHEMA %s", luName)).each(r -> {
            String table = r.getString("table");
            if (!table.startsWith("_k2_")) {
                tables.add(table);
            }
        });

        // A HashMap does not keep the describe order in the response. Each table is read with
        // empty fields, where and query but the caller's limit, and if no tables remain the result
        // is an empty map.
        Map<String, ResultSet> map = new HashMap<>();
        for (String table : tables) {
            map.put(table, read(luName, table, "", "", "", limit));
        }
        return map;
    }

    /**
     * Sample JSON payload for the readTable result metadata; it is an instance field, unlike the
     * static samples above.
     */
    private final String READ_TABLE_JSON = "[\r\n" + "\t{\r\n" + "\t\t\"column1\":\"value1\",\r\n"
            + "\t\t\"column2\":\"value2\",\r\n" + "\t\t\"column3\":\"value3\",\r\n"
            + "\t\t\"column4\":\"value4\"\r\n" + "\t}\r\n" + "]";

    private final String READ_TABLE_XML = "<TABLE>\r\n" + "\t<ROW>\r\n"
            + "\t\t<COLUMN NAME=\"PATIENT_ID\">1</COLUMN>\r\n"
            + "\t\t<COLUMN NAME=\"INVOICE_ID\">1111</COLUMN>\r\n" + "\t</ROW>\r\n" + "\t<ROW>\r\n"
            + "\t\t<COLUMN NAME=\"PATIENT_ID\">2</COLUMN>\r\n"
            + "\t\t<COLUMN NAME=\"INVOICE_ID\">2222</COLUMN>\r\n" + "\t</ROW>\r\n" + "\t<ROW>\r\n"
            + "\t\t<COLUMN NAME=\"PATIENT_ID\">3</COLUMN>\r\n"
            + "\t\t<COLUMN NAME=\"INVOICE_ID\">3333</COLUMN>\r\n" + "\t</ROW>\r\n" + "</TABLE>";

    @Endpoint.webService(path = "{luName}/{iid}/{table}", verb = Endpoint.MethodType.GET, produce = {
            Endpoint.Produce.XML,
            Endpoint.Produce.JSON, Endpoint.Produce.CSV
    })
    @Endpoint.resultMetaData.List({
            @Endpoint.resultMetaData(mediaType = Endpoint.Produce.JSON, example = READ_TABLE_JSON),
            @Endpoint.resultMetaData(mediaType = Endpoint.Produce.XML, example = READ_TABLE_XML),
            @Endpoint.resultMetaData(mediaType = Endpoint.Produce.CSV, example = "PATIENT_ID,INVOICE_ID\n" + "1,1111\n"
                    + "2,2222\n"
                    + "3,3333\n")
    })
    public ResultSet readTable(
            @Endpoint.param(name = "luName", description = "LU name", required = true) String luName,
            @Endpoint.param(name = "iid", description = "Iid to read", required = true) String iid,
            @Endpoint.param(name = "table", description = "Table name", required = true) String table,
            @Endpoint.param(name = "where", description = "Where cause string") String where,
            @Endpoint.param(name = "fields", description = "Fields to retrieve") String fields,
            @Endpoint.param(name = "set", description = "Set session scope") String[] set,
            @Endpoint.param(name = "limit", description = "result rows limit") Integer limit) throws SQLException {
        set(set);
        get(luName, iid);

        // Passing an empty query selects read's table path; fields and where go through as
        // received, which may be null.
        return read(luName, table, fields, where, "", limit);
    }

    /**
     * Here the scope arrives as a map and goes straight to setMap, not through the comma-splitting
     * set. The response body is always an empty map, so failures surface only as SQLException.
     */
    @Endpoint.webService(path = "{luName}/{iid}/{table}", verb = Endpoint.MethodType.POST)
    public Map<String, String> insert(
            @Endpoint.param(name = "luName", description = "LU name", required = true) String luName,
            @Endpoint.param(name = "iid", description = "iid to read", required = true) String iid,
            @Endpoint.param(name = "table", description = "Table name", required = true) String table,
            @Endpoint.param(name = "rows", description = "Rows to insert", required = true) Rows rows,
            @Endpoint.param(name = "set", description = "set session scope") Map<String, String> set)
            throws SQLException {
        setMap(set);
        get(luName, iid);

        insert(luName, table, rows);
        return Collections.emptyMap();
    }

    /**
     * Inserts rows grouped by table into one instance in a single call, after the same
     * scope-then-GET sequence.
     */
    @Endpoint.webService(path = "{luName}/{iid}", verb = Endpoint.MethodType.POST)
    public Map<String, String> insertAll(
            @Endpoint.param(name = "luName", description = "LU name", required = true) String luName,
            @Endpoint.param(name = "iid", description = "iid to read", required = true) String iid,
            @Endpoint.param(name = "rows", description = "Rows to insert", required = true) RowsByTable rows,
            @Endpoint.param(name = "set", description = "set session scope") Map<String, String> set)
            throws SQLException {
        setMap(set);
        get(luName, iid);
        insertAll(luName, rows);
        return Collections.emptyMap();
    }

    /**
     * where is required, and the single row and the where string are passed unchanged to the
     * inherited update.
     */
    @Endpoint.webService(path = "{luName}/{iid}/{table}", verb = Endpoint.MethodType.PUT)
    public Map<String, String> update(
            @Endpoint.param(name = "luName", description = "LU name", required = true) String luName,
            @Endpoint.param(name = "iid", description = "iid to read", required = true) String iid,
            @Endpoint.param(name = "table", description = "Table Name", required = true) String table,
            @Endpoint.param(name = "row", description = "Rows to insert", required = true) Row row,
            @Endpoint.param(name = "where", description = "Where string for update", required = true) String where,
            @Endpoint.param(name = "set", description = "set session scope") Map<String, String> set)
            throws SQLException {

        setMap(set);

        get(luName, iid);
        update(luName, table, row, where);

        return Collections.emptyMap();
    }

    /**
     * Deletes the rows of one table that match the required where string, after the scope-then-GET
     * sequence.
     */
    @Endpoint.webService(path = "{luName}/{iid}/{table}", verb = Endpoint.MethodType.DELETE)
    public Map<String, String> delete(
            @Endpoint.param(name = "luName", description = "LU name", required = true) String luName,
            @Endpoint.param(name = "iid", description = "iid", required = true) String iid,
            @Endpoint.param(name = "table", description = "Table name", required = true) String table,
            @Endpoint.param(name = "where", description = "Where String", required = true) String where,
            @Endpoint.param(name = "set", description = "set session scope") Map<String, String> set)
            throws SQLException {
        setMap(set);
        get(luName, iid);

        delete(luName, table, where);
        return Collections.emptyMap();
    }

    /**
     * Removes the whole instance without applying a scope or running GET first. luName and iid are
     * bound as parameters of "delete instance ?.?", the statement is executed with executeQuery,
     * and its result is wrapped for the response.
     */
    @Endpoint.webService(path = "{luName}/{iid}", verb = Endpoint.MethodType.DELETE)
    public ResultSet deleteAll(
            @Endpoint.param(name = "luName", description = "LU name", required = true) String luName,
            @Endpoint.param(name = "iid", description = "iid", required = true) String iid)
            throws SQLException {
        PreparedStatement statement = context().connection().prepareStatement("delete instance ?.?");
        statement.setString(1, luName);
        statement.setString(2, iid);
        return wrapResult(statement.executeQuery());
    }

    /**
     * Differs from metaDataXML only in its produce type and in building the schema with
     * getLUSchemaJson; the path and verb are the same.
     */
    @Endpoint.webService(path = "{luName}", verb = Endpoint.MethodType.GET, produce = Endpoint.Produce.JSON)
    @Endpoint.resultMetaData(mediaType = Endpoint.Produce.JSON, example = "{ \"tableName\": {" +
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
            "  }}")
    public LuMetaData metaDataJson(
            @Endpoint.param(name = "luName", required = true) String luName,
            @Endpoint.param(name = "zip", description = "download logical unit project files") boolean zip) throws SQLException, IOException {
        // The permission check runs first, so the zip download and the schema build happen only
        // after it returns.
        validate(luName);
        // When zip is true the project files are downloaded, and the schema is still returned
        // afterwards.
        if (zip)
            downloadZip(luName);
        return getLUSchemaJson(luName);
    }

    @Endpoint.webService(path = "{luName}", verb = Endpoint.MethodType.GET, produce = Endpoint.Produce.XML)
    @Endpoint.resultMetaData(mediaType = Endpoint.Produce.XML, example = "<Tables>\n" +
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
            "<Tables>")
    public LuMetaData metaDataXML(
            @Endpoint.param(name = "luName", required = true) String luName,
            @Endpoint.param(name = "zip", description = "download logical unit project files") boolean zip) throws SQLException, IOException {
        // Same order as the JSON variant: check permission, optionally download the zip, then
        // build the XML form of the schema.
        validate(luName);
        if (zip)
            downloadZip(luName);
        return getLUSchemaXML(luName);
    }

    /**
     * Unwraps the JDBC connection to its FabricSession and asks PermissionVerifier for READ on
     * luName, with an empty string as the last argument.
     */
    private void validate(String luName) throws SQLException {
        FabricSession session = context().connection().unwrap(FabricSession.class);
        PermissionVerifier.verifyUserPermissions(session, PermissionActions.READ, luName, "");
    }

    @Override
    protected String[] tags() {
        return new String[]{"Lu"};
    }

    /**
     * A null user is allowed outright. Otherwise the user passes if the default authorizer grants
     * READ or ALL on at least one LU type other than k2_ref and k2_ws. If there are no such LU
     * types, the result is false.
     */
    @Override
    public boolean authorize(AuthenticatedUser user) {
        if (user == null) return true;
        String[] methods = { PermissionActions.READ.toString(), PermissionActions.ALL.toString()};
        boolean auth = false;
        Collection<String> luNames = LUType.getLuTypeList().get();
        for (String lu : luNames) {
            if (!lu.equals("k2_ref") && !lu.equals("k2_ws")){
                // Once auth is true the || short-circuits, so later LU types are not queried. For
                // example, with LU types [k2_ref, A, B] and a user allowed on A, the authorizer is
                // called for A only and the method returns true.
                auth = auth || AuthorizationServices.instance().defaultAuth().authorize(user, methods, lu, "");
            }
        }

        return auth;
    }
}
