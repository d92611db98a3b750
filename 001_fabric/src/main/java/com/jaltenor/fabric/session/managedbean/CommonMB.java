/*
 * Serves the "common" REST endpoints for the reference LU: one returns a schema's table metadata,
 * and the others read, insert, update and delete rows in one table. metaData and readTable call
 * validate first, which checks READ permission on "k2_ref" when the context connection is a
 * FabricSession. The three write endpoints first apply the optional "set" map to the session
 * scope. When the caller gives no schema, it is taken from the table name through the deployed
 * reference LU type. Table names, both incoming and in returned metadata keys, are passed through
 * TableSchema.parseTableName.
 */
package com.jaltenor.fabric.session.managedbean;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.api.ApiServletException;
import com.jaltenor.fabric.api.StatusCode;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.api.endpoint.Endpoint.Produce;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.authorization.AuthorizationServices;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.metadata.LuMetaData;
import com.jaltenor.fabric.session.metadata.LuMetaDataBuilder;
import com.jaltenor.fabric.session.security.PermissionVerifier;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class CommonMB extends BaseFabricSessionMB {
    /**
     * Returns the table metadata of one schema. The annotation strings are only documentation
     * samples of the JSON and XML shapes.
     */
    @Endpoint.webService(path = "common", verb = Endpoint.MethodType.GET)
    @Endpoint.resultMetaData.List({
            @Endpoint.resultMetaData(mediaType = Produce.JSON, example =
                    "{ \"tableName\": {" +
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
                            "}"),
            @Endpoint.resultMetaData(mediaType = Produce.XML, example =
                    "<Tables>\n" +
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
    })
    public LuMetaData metaData(
            @Endpoint.param(name = "schema", description = "Schema name")
                String schema,
            @Endpoint.param(name = "zip", description = "download common project files")
                    boolean zip
    ) throws SQLException, IOException {
        // The permission check comes first, so neither the zip download nor the schema lookup runs
        // for a user the verifier rejects.
        validate();

        // This does not return early: when zip is true, downloadZip("k2_ref") runs and the
        // metadata is still built and returned after it.
        if (zip) {
            downloadZip("k2_ref");
        }

        // A null or empty schema falls back to "common". The keys of the result are then rewritten
        // by adjust.
        return adjust(LuMetaDataBuilder.INSTANCE.getLUSchema(Util.isEmpty(schema) ? "common" : schema));
    }

    /**
     * Reads rows of one table and returns the ResultSet, serialized as XML, JSON or CSV. The
     * annotation strings are only documentation samples.
     */
    @Endpoint.webService(path = "common/{table}", verb = Endpoint.MethodType.GET, produce = {Produce.XML, Produce.JSON, Produce.CSV})
    @Endpoint.resultMetaData.List({
            @Endpoint.resultMetaData(mediaType = Produce.JSON, example = "{\r\n" +
                    "\t\"tableName\": [\r\n" +
                    "\t\t{\r\n" +
                    "\t\t\t\"columnName\":\"value\"\r\n" +
                    "\t\t}\r\n" +
                    "\t]\r\n" +
                    "}"),
            @Endpoint.resultMetaData(mediaType = Produce.XML, example = "<TABLE>\r\n" +
                    "\t<ROW>\r\n" +
                    "\t\t<COLUMN NAME=\"PATIENT_ID\">1</COLUMN>\r\n" +
                    "\t\t<COLUMN NAME=\"INVOICE_ID\">1111</COLUMN>\r\n" +
                    "\t</ROW>\r\n" +
                    "\t<ROW>\r\n" +
                    "\t\t<COLUMN NAME=\"PATIENT_ID\">2</COLUMN>\r\n" +
                    "\t\t<COLUMN NAME=\"INVOICE_ID\">2222</COLUMN>\r\n" +
                    "\t</ROW>\r\n" +
                    "\t<ROW>\r\n" +
                    "\t\t<COLUMN NAME=\"PATIENT_ID\">3</COLUMN>\r\n" +
                    "\t\t<COLUMN NAME=\"INVOICE_ID\">3333</COLUMN>\r\n" +
                    "\t</ROW>\r\n" +
                    "\"</TABLE>"),
            @Endpoint.resultMetaData(mediaType = Produce.CSV, example = "PATIENT_ID,INVOICE_ID\n" +
                    "1,1111\n" +
                    "2,2222\n" +
                    "3,3333\n")
    })
    public ResultSet readTable(@Endpoint.param(name = "schema", description = "Schema name") String schema,
                               @Endpoint.param(name = "table", description = "Table name", required = true)String table,
                               @Endpoint.param(name = "where", description = "Where string")String where,
                               @Endpoint.param(name = "fields", description = "Fields names")String fields,
                               @Endpoint.param(name = "limit", description = "result rows limit")Integer limit
    ) throws SQLException {
        validate();
        // This branch runs only when no schema was given. For example, "_k2_x" resolves to
        // "common" without consulting the reference LU, while any other name goes through
        // schemaFromTable, which can fail with 400.
        if (Util.isEmpty(schema))
            schema = table.startsWith("_k2_")? "common" : schemaFromTable(table);
        // The table name is parsed before the inherited read. The limit is an Integer, so it may
        // be null and is handed on as is.
        return read(schema, TableSchema.parseTableName(table), fields, where, "", limit);
    }

    /**
     * Enforces the permission check only when the context connection is a FabricSession. Any other
     * connection type passes without a check.
     */
    private void validate() throws SQLException {
        Connection connection = context().connection();
        if (connection instanceof FabricSession){
            FabricSession session = connection.unwrap(FabricSession.class);
            // Checks the READ action on the "k2_ref" resource, with an empty string as the last
            // argument.
            PermissionVerifier.verifyUserPermissions(session, PermissionActions.READ,"k2_ref", "" );
        }
    }

    /**
     * Inserts the given rows and returns an empty map when it succeeds. Failures surface as
     * SQLException, or as ApiServletException from schema resolution.
     */
    @Endpoint.webService(path = "common/{table}", verb = Endpoint.MethodType.POST)
    public Map<String,String> insert(@Endpoint.param(name = "schema", description = "Schema name")String schema,
                                     @Endpoint.param(name = "table", description = "Table name", required = true)String table,
                                     @Endpoint.param(name = "rows", description = "Rows to insert", required = true)Rows rows,
                                     @Endpoint.param(name = "set", description = "set session scope")Map<String, String> set
    ) throws SQLException {
        // The session scope is applied before schema resolution and the insert, so both run with
        // the caller's "set" values.
        setMap(set);
        // There is no "_k2_" shortcut here, unlike readTable, so every table name is resolved
        // through the reference LU.
        if (Util.isEmpty(schema))
            schema = schemaFromTable(table);
        insert(schema, TableSchema.parseTableName(table), rows);
        return Collections.emptyMap();
    }

    /**
     * Replaces the rows matched by the required where string with the given row. It follows the
     * same setMap, schema resolution and empty-map return as insert.
     */
    @Endpoint.webService(path = "common/{table}", verb = Endpoint.MethodType.PUT)
    public Map<String,String> update(@Endpoint.param(name = "schema", description = "Schema name")String schema,
                                     @Endpoint.param(name = "table", description = "Table name", required = true)String table,
                                     @Endpoint.param(name = "row", description = "New row value", required = true)Row row,
                                     @Endpoint.param(name = "where", description = "Where string", required = true)String where,
                                     @Endpoint.param(name = "set", description = "set session scope")Map<String, String> set
    ) throws SQLException {
        setMap(set);
        if (Util.isEmpty(schema))
            schema = schemaFromTable(table);
        update(schema, TableSchema.parseTableName(table), row , where);
        return Collections.emptyMap();
    }

    /**
     * Deletes the rows matched by the required where string. It uses the same setMap and schema
     * resolution steps as insert.
     */
    @Endpoint.webService(path = "common/{table}", verb = Endpoint.MethodType.DELETE)
    public Map<String,String> delete(@Endpoint.param(name = "schema", description = "Schema name")String schema,
                                     @Endpoint.param(name = "table", description = "Table name", required = true)String table,
                                     @Endpoint.param(name = "where", description = "Where string", required = true)String where,
                                     @Endpoint.param(name = "set", description = "set session scope")Map<String, String> set
    ) throws SQLException {
        setMap(set);
        if (Util.isEmpty(schema))
            schema = schemaFromTable(table);
        delete(schema, TableSchema.parseTableName(table), where);
        return Collections.emptyMap();
    }

    /**
     * Builds a new LuMetaData whose keys are parsed table names. If two keys parse to the same
     * name, whichever comes later in the HashMap's iteration overwrites the other.
     */
    private static LuMetaData adjust(LuMetaData luSchema){
        Map<String, LuMetaData.TableMetData> tables = new HashMap<>();
        for (String table: luSchema.keySet()){
            tables.put(TableSchema.parseTableName(table), luSchema.get(table));
        }

        return new LuMetaData(tables);
    }

    /**
     * Derives a schema name from a table name. It fails with 400 when no reference LU type is
     * deployed, or when normalize returns more than one qualified match. Otherwise the schema part
     * of the single match is returned.
     */
    private static String schemaFromTable(String table){
        Optional<LUType> refLuType = Fabric.tryGetRefType();
        if (!refLuType.isPresent())
            throw new ApiServletException("Reference lu was not deployed", StatusCode.BAD_REQUEST.code());

        // normalize gives the qualified names in the reference LU that match the table.
        List<String> tableSchema = refLuType.get().normalize(table);

        if (tableSchema.size() > 1)
            throw new ApiServletException("Multiply tables found", StatusCode.BAD_REQUEST.code());

        return TableSchema.parseSchemaName(tableSchema.get(0));
    }

    @Override
    protected String[] tags() {
        return new String[]{"common"};
    }

    @Override
    public boolean authorize(AuthenticatedUser user) {
        if (user == null)
            return true;

        String[] methods = new String[]{PermissionActions.READ.toString(), PermissionActions.ALL.toString()};
        return AuthorizationServices.instance().defaultAuth().authorize(user, methods, "k2_ref", "");
    }
}
