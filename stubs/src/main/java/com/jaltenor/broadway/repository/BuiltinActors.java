// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.repository;

import com.jaltenor.broadway.exception.BroadwayException;
import com.jaltenor.broadway.metadata.ActorDefinition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The engine's built-in actor types, by name.
 */
public final class BuiltinActors {
    private static final String PKG = "com.jaltenor.broadway.actors.";
    private static final Map<String, String> DEFINITIONS = new LinkedHashMap<>();

    static {
        DEFINITIONS.put("DbCommand", """
                {"class": "%sbuiltin.DbCommand", "remark": "Runs a statement on an interface",
                 "inputs": [{"name": "interface", "const": "fabric", "schema": "string", "mandatory": true, "remark": "The interface to run on"},
                            {"name": "sql", "schema": "string", "mandatory": true, "remark": "The statement; ${field} takes the value of an input field"},
                            {"name": "params", "schema": "array", "remark": "The values bound to the ? of the statement"},
                            {"name": "batch", "schema": "bool", "hidden": true}],
                 "outputs": [{"name": "result", "schema": {"type": "array", "items": {"type": "object"}}, "remark": "The rows, as maps by column label"},
                             {"name": "affected", "schema": "integer", "remark": "The rows changed by an update"}]}""");
        DEFINITIONS.put("DbLoad", """
                {"class": "%sbuiltin.DbLoad", "remark": "Inserts rows into a table of an interface",
                 "inputs": [{"name": "interface", "const": "fabric", "schema": "string", "mandatory": true},
                            {"name": "schema", "schema": "string"},
                            {"name": "table", "schema": "string", "mandatory": true},
                            {"name": "fields", "schema": {"type": "array", "items": "string"}, "remark": "The columns written; by default the keys of the rows"},
                            {"name": "params", "schema": {"type": "array", "items": {"type": "object"}}, "remark": "A row or the rows to insert; other inputs are column values of every row"}],
                 "outputs": [{"name": "affected", "schema": "integer"}]}""");
        DEFINITIONS.put("InnerFlowAsync", """
                {"class": "%sbuiltin.InnerFlowAsync", "remark": "Runs an inner flow; the other inputs are its arguments",
                 "inputs": [{"name": "flowName", "schema": "string", "mandatory": true},
                            {"name": "threadCount", "const": 1, "schema": "integer"},
                            {"name": "saveResults", "const": true, "schema": "bool"}],
                 "outputs": []}""");
        DEFINITIONS.put("CsvBuilder", """
                {"class": "%sbuiltin.CsvBuilder", "remark": "Writes rows as CSV text",
                 "inputs": [{"name": "maps", "schema": {"type": "array", "items": {"type": "object"}}},
                            {"name": "header", "const": true, "schema": "bool"},
                            {"name": "delimiter", "const": ",", "schema": "string"}],
                 "outputs": [{"name": "csv", "schema": "string"}]}""");
        DEFINITIONS.put("RowsGenerator", """
                {"class": "%smasking.RowsGenerator", "remark": "Generates rows by running a generator flow per parent row",
                 "inputs": [{"name": "flowName", "schema": "string", "mandatory": true},
                            {"name": "distribution", "const": 1, "schema": "integer", "remark": "Rows per parent row"},
                            {"name": "parent_rows", "schema": {"type": "array", "items": {"type": "object"}}}],
                 "outputs": [{"name": "result", "schema": {"type": "array", "items": {"type": "object"}}}]}""");
    }

    private BuiltinActors() {
    }

    public static Optional<ActorDefinition> get(String name) throws BroadwayException {
        String json = DEFINITIONS.get(name);
        if (json == null) return Optional.empty();
        return Optional.of(ActorDefinition.parse(name, json.formatted(PKG), n -> {
            throw new BroadwayException("A built-in actor has no parent: " + n);
        }));
    }

    public static Stream<String> names() {
        return DEFINITIONS.keySet().stream();
    }
}
