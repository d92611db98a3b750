package com.jaltenor.fabric.session.managedbean;

import com.jaltenor.fabric.api.ApiServletException;
import com.jaltenor.fabric.api.StatusCode;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.llm.LLM;
import com.jaltenor.fabric.interfaceSchema.SchemaStringify;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @api {post} query-explainer Explain an SQL query with an LLM
 * @apiName query-explainer
 * @apiSampleRequest off
 * @apiGroup LLM Oriented
 *
 * @apiDescription Generate explanation of SQL queries with an LLM
 *
 * @apiParam {String} sql The SQL query to explain.
 * @apiParam {String} interfaceName The database interface name of the requested schemas.
 * @apiParam {String[]} schemas The schema names used by the LLM.
 * @apiParam {String[]} mTableNames The MTable names describing the schemas.
 * @apiParam {SchemaFilter} schemaFilter A set of tables to be filtered, along with the filtering method (NONE, BLACKLIST, WHITELIST).
 * @apiParam {String} environment The environment name, can be null.
 * @apiParam {String} engine Specify a specific LLM to use rather than the default.
 *
 * @apiParamExample Request-example:
 * { "sql" : "SELECT * FROM Customers WHERE gender = 'male' AND age < 30", // QueryExplainerMB.sql
 *  "interfaceName" : "customers", // QueryExplainerMB.interfaceName
 *  "schemas" : ["exampleSchema"], // QueryExplainerMB.schemas
 *  "environment" : "exampleSpace", // QueryExplainerMB.environment
 *  "engine" : "", // QueryExplainerMB.engine
 *  }
 * --------------
 *
 * @apiSuccess {String} explanation The generated explanation of the SQL query.
 */
public class QueryExplainerMB extends BaseLLMMB {
    /**
     * At most three LLM calls per request.
     */
    private static final int MAX_ATTEMPTS = 3;
    public static final String FABRIC = "fabric";
    public static final String COMMON = "common";

    @Override
    public boolean authorize(AuthenticatedUser user) {
        return false;
    }

    /**
     * Read from resources/ai-prompts/sqlToText.txt under the root directory on every call. The
     * text is trimmed and decoded with the platform default charset. A read failure becomes an
     * unchecked exception.
     */
    public static LLM.Message getDefaultGoal() {
        final Path template = Util.rootDir().toFile().toPath()
                .resolve("resources").resolve("ai-prompts").resolve("sqlToText.txt");
        try {
            return new LLM.Message(LLM.Role.system, new String(Files.readAllBytes(template)).trim());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Endpoint.webService(path = "query-explainer", verb = Endpoint.MethodType.POST, produce = {
            Endpoint.Produce.XML, Endpoint.Produce.JSON}, description = """
            Invoke the LLM to explain sql query. Response is a string containing an explanation of sql query""")
    public @Endpoint.serializeNull(false) String explainQuery(
            @Endpoint.param(name = "sql", description = """
                    sql query""", required = true) String sqlQuery,
            @Endpoint.param(name = "interfaceName", description = """
                    DB Interface name""", required = true) String interfaceName,
            @Endpoint.param(name = "schemas", description = """
                    Array of schema names in the interface""", required = true) String[] schemaNames,
            @Endpoint.param(name = "mTableNames", description = """
                    Array of MTable names describing the schemas""") String[] mTableNames,
            @Endpoint.param(name = "schemaFilter", description = """
                    A set of tables to be filtered, along with the filtering method (NONE, BLACKLIST, WHITELIST)""") SchemaStringify.SchemaFilter schemaFilter,
            @Endpoint.param(name = "environment", description = """
                    Environment name, can be null""") String env,
            @Endpoint.param(name = "engine", description = """
                    Specify a specific LLM to use rather than the default""") String engine) throws Exception {

        // we need an interface name to explain the query
        if (Util.isEmpty(interfaceName)) {
            // Unlike query-builder, this throws IllegalArgumentException rather than an
            // ApiServletException with status 400.
            throw new IllegalArgumentException("Interface name not provided");
        }

        // Message order is the system goal, then the SQL, then the schema text. Retry messages are
        // appended after these.
        List<LLM.Message> messagesList = new ArrayList<>();
        messagesList.add(getDefaultGoal());
        messagesList.add(new LLM.Message(LLM.Role.user, sqlQuery));

        ArrayList<String> schemaNamesList = new ArrayList<>(Arrays.stream(schemaNames).toList());

        // Only "common" is added here. Other non-LU schemas are not discovered as they are in
        // query-builder.
        if (interfaceName.equalsIgnoreCase(FABRIC) && !schemaNamesList.contains(COMMON)) {
            schemaNamesList.add(COMMON);
        }

        String schema = QueryBuilderMB.exportSchema(interfaceName, schemaNamesList, mTableNames, env, schemaFilter);
        messagesList.add(new LLM.Message(LLM.Role.user, schema));

        int numberOfAttempts = 0;
        String explain = null;
        do {
            try {
                // An empty engine falls back to the tag LLMInvokeMB.
                String engineTag = Util.isEmpty(engine) ? "LLMInvokeMB" : engine;
                explain = LLM.invoke(engineTag, messagesList);
                break;
            } catch (Exception e) {
                // Each failure is appended to the conversation, so later attempts send a longer
                // prompt.
                messagesList.add(new LLM.Message(LLM.Role.system,
                        "Your previous attempt explain the query: `" + explain + "`, and produced the following error: " + e.getMessage() + ". Try again."));
                explain = null;
            }
        } while (++numberOfAttempts < MAX_ATTEMPTS);
        // explain is null only when every attempt threw.
        if (explain == null) {
            throw new ApiServletException("Failed to explain the query after " + MAX_ATTEMPTS + " attempts.", StatusCode.BAD_REQUEST.code());
        }
        return explain;
    }
}
