package com.jaltenor.fabric.session.managedbean;

import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.fabric.api.ApiServletException;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.llm.LLM;
import com.jaltenor.fabric.interfaceSchema.SchemaStringify;
import com.jaltenor.fabric.session.llm.LLMSqlQueryBuilder;
import com.jaltenor.fabric.session.llm.LLMSqlQueryBuilderLogic;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * @api {post} query-builder Generate SQL queries using an LLM
 * @apiName query-builder
 * @apiSampleRequest off
 * @apiGroup LLM Oriented
 *
 * @apiDescription Generate SQL queries using an LLM
 *
 * @apiParam {LLM.Message[]} content The message prompts used to generate the query - an array of LLM.Message (role and content)
 * @apiParam {String} interfaceName The database interface name of the requested schemas
 * @apiParam {String[]} schemaNames The schema names to be used by the LLM
 * @apiParam {String[]} mTableNames The MTable names describing the schemas
 * @apiParam {SchemaFilter} schemaFilter A set of tables to be filtered, along with the filtering method (NONE, BLACKLIST, WHITELIST)
 * @apiParam {String} env The environment name, can be null
 * @apiParam {String} engine Specify a specific LLM to use rather than the default
 * --------------
 * @apiSuccess {String} sql The generated SQL query
 * @apiSuccess {String} response The entire raw response from the LLM (includes a possible explanation about the query)
 * @apiSuccessExample {json} Success-Response:
 * HTTP/1.1 200 OK
 * 	{
 *   "sql": "SELECT * FROM Customers WHERE gender = 'male' AND age < 30",
 *   "response": "To generate an SQL query, I'll use the Customers table with conjunctions in the WHERE clause."
 *   }
 */
public class QueryBuilderMB extends BaseLLMMB {
    /**
     * Total number of LLM calls per request, not retries after the first. With 3, a request makes
     * at most three build calls.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Compared case-insensitively against the interface name to pick the Fabric path. COMMON is
     * the schema always added to the Fabric schema list.
     */
    public static final String FABRIC = "fabric";
    public static final String COMMON = "common";

    /**
     * sql is the statement extracted from the LLM text. response is that whole text.
     */
    public record QueryBuilderResponse(String sql, String response) {
    }

    @Override
    public boolean authorize(AuthenticatedUser user) {
        return false;
    }

    @Endpoint.webService(path = "query-builder", verb = Endpoint.MethodType.POST, produce = {
            Endpoint.Produce.XML, Endpoint.Produce.JSON}, description = """
            Invoke the LLM to build a query. Response is a JSON object containing an SQL query and the entire LLM response. { "sql": "SELECT...", "response": "The generated query selects all..."}""")
    public @Endpoint.serializeNull(false) QueryBuilderResponse buildQuery(
            @Endpoint.param(name = "content", description = """
                    Content to send the LLM - an array of LLM.Message (role and content)""", required = true) LLM.Message[] messages,
            @Endpoint.param(name = "interfaceName", description = """
                    Database interface name""", required = true) String interfaceName,
            @Endpoint.param(name = "schemaNames", description = """
                    Array of schema names in the interface""", required = true) String[] schemaNames,
            @Endpoint.param(name = "mTableNames", description = """
                    Array of MTable names describing the schemas""") String[] mTableNames,
            @Endpoint.param(name = "schemaFilter", description = """
                    A set of tables to be filtered, along with the filtering method (NONE, BLACKLIST, WHITELIST)""") SchemaStringify.SchemaFilter schemaFilter,
            @Endpoint.param(name = "env", description = """
                    Environment name, can be null""") String env,
            @Endpoint.param(name = "engine", description = """
                    Specify a specific LLM to use rather than the default""") String engine) throws Exception {

        // we need an interface name to generate the query
        if (Util.isEmpty(interfaceName)) {
            throw new ApiServletException("Interface name not provided", 400);
        }

        // Copied into a mutable list because the Fabric path appends common schemas, and
        // Stream.toList returns an unmodifiable list.
        ArrayList<String> schemaNamesList = new ArrayList<>(Arrays.stream(schemaNames).toList());

        // On the Fabric path, common schemas are added and the prompt forbids schema prefixes. The
        // generated SQL is not prepared against the connection, because isFabric is true.
        if (interfaceName.equalsIgnoreCase(FABRIC)) {
            try (BaseFabricSessionMB.LuiContext context = context()) {
                Connection connection = context.connection();
                List<String> commonSchemas = getCommonSchemas(connection);
                schemaNamesList.addAll(commonSchemas);
                String schema = exportSchema(interfaceName, schemaNamesList, mTableNames, env, schemaFilter);
                schema += "\nThese schemas use the Fabric interface. Do not add schema names as a prefix for table names unless multiple tables have the same name.\n";
                // This must run here, before generateQuery, because that method closes the
                // connection.
                connection.createStatement().execute("set empty_schema=true;");
                return generateQuery(messages, schema, engine, connection, true);
            } catch (Exception e) {
                // Every failure on this path is rewrapped as a 400 carrying the cause's message.
                // That includes the ApiServletException thrown after the attempts run out.
                throw new ApiServletException(e.getMessage(), e, 400);
            }
        } else {
            FabricInterface fabricInterface = InterfacesManager.getInstance().getInterface(interfaceName);
            if (fabricInterface == null) {
                // An unknown non-Fabric interface gives 404; everything else on this path surfaces
                // as 400.
                throw new ApiServletException("Failed to find interface " + interfaceName, 404);
            }
            String schema = exportSchema(interfaceName, schemaNamesList, mTableNames, env, schemaFilter);
            // Opened after the export, which may throw, because only generateQuery closes it.
            Connection connection = fabricInterface.getDbConnection();
            // This prefix rule is the opposite of the Fabric one, and the SQL built for this path
            // is prepared against the interface's own connection.
            schema += "\nThese schemas use a non-Fabric interface. Always add schema names as a prefix for table names.\n";
            return generateQuery(messages, schema, engine, connection, false);
        }
    }

    public static String exportSchema(String interfaceName, List<String> schemaNames,
                                      String[] mTableNames, String env, SchemaStringify.SchemaFilter schemaFilter) throws Exception {

        // A filter with an empty list is replaced by NO_FILTER, so null and empty filters behave
        // the same.
        schemaFilter = schemaFilter != null && !schemaFilter.filteredList().isEmpty() ? schemaFilter : SchemaStringify.SchemaFilter.NO_FILTER;
        // A null or empty MTable array becomes an empty list.
        List<String> mTableNamesList = mTableNames != null && mTableNames.length > 0 ? Arrays.stream(mTableNames).toList() : 
                Collections.emptyList();
        return SchemaStringify.stringify(interfaceName, schemaNames, env, mTableNamesList, schemaFilter);
    }

    @NotNull
    private QueryBuilderResponse generateQuery(LLM.Message[] messages, String schema, String engine, Connection connection, boolean isFabric) throws Exception {
        // Copied so that retry messages can be appended without touching the caller's array.
        List<LLM.Message> messagesList = new ArrayList<>(List.of(messages));
        int numberOfAttempts = 0;
        String query = null;
        String sql = null;
        Exception exception = null;

        do {
            try {
                // If this call throws on a later attempt, sql still holds the previous attempt's
                // statement, and the retry message quotes it. On the first attempt it is null.
                query = buildQuery(messagesList, engine, schema);
                sql = LLMSqlQueryBuilder.extractRealSql(query);
                // For non-Fabric interfaces, preparing the statement makes the database parse it,
                // and a parse error triggers another attempt. An empty extraction skips this check
                // and counts as success.
                if (!Util.isEmpty(sql) && !isFabric) {
                    connection.prepareStatement(sql);
                }
                break; // success, exit loop
            } catch (Exception e) {
                // The error is fed back as a system message so that the next attempt sees what
                // failed.
                messagesList.add(new LLM.Message(LLM.Role.system,
                        "Your previous attempt generated the query: `" + sql + "`, and produced the following error: " + e.getMessage() + ". Try again."));
                // Reset so that, if every attempt fails, the null check after the loop reports
                // failure.
                query = null;
                exception = e;
            }
        } while (++numberOfAttempts < MAX_ATTEMPTS);
        // Closed after the loop whether or not a query was built.
        connection.close();
        if (query == null) {
            // exception holds only the last attempt's error.
            throw new ApiServletException("Failed to build a valid query after " + MAX_ATTEMPTS + " attempts.", exception, 400);
        }
        return new QueryBuilderResponse(sql, query);
    }

    private String buildQuery(List<LLM.Message> messages, String engine, String schema) {
        LLMSqlQueryBuilder.BuilderOptions builderOptions = new LLMSqlQueryBuilder.BuilderOptions(
                messages, /*user content*/
                schema
        );

        LLMSqlQueryBuilderLogic llmSqlQueryBuilderLogic = LLMSqlQueryBuilderLogic.getInstance();
        return llmSqlQueryBuilderLogic.build(messageList -> {
            try {
                String engineTag = Util.isEmpty(engine) ? "LLMInvokeMB" : engine;
                return LLM.invoke("llm://" + engineTag, messageList);
            } catch (Exception e) {
                // Checked exceptions are wrapped because the callback cannot declare them.
                throw new RuntimeException(e);
            }
        }, builderOptions);
    }

    /**
     * Common schemas are those reported by "describe schema" that are not LU names from "list
     * lut". Duplicates are dropped, and "common" is always included. Example: if describe gives
     * Customer, refs, refs and list gives Customer, the result is [refs, common].
     */
    private List<String> getCommonSchemas(Connection connection) throws SQLException {
        List<String> commonSchemas = new ArrayList<>();

        // Both statements are executed before either result set is read.
        try (PreparedStatement descStmt = connection.prepareStatement("describe schema;");
             PreparedStatement listStmt = connection.prepareStatement("list lut;");
             ResultSet describeResult = descStmt.executeQuery();
             ResultSet listResult = listStmt.executeQuery()) {

            ArrayList<String> luNames = new ArrayList<>();

            // initialize LU names
            while (listResult.next()) {
                luNames.add((listResult.getString("LU_NAME")));
            }

            // filter non-LU schemas
            while (describeResult.next()) {
                String schemaName = describeResult.getString("schema");
                if (!luNames.contains(schemaName) && !commonSchemas.contains(schemaName)) {
                    commonSchemas.add(schemaName);
                }
            }
        }

        if (!commonSchemas.contains(COMMON)) {
            commonSchemas.add(COMMON);
        }

        return commonSchemas;
    }

}
