// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.actors.builtin;

import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Inserts rows into the table "table" (in "schema" when given) of the interface named by
 * "interface". "params" is a row (a map) or rows; any other input is a column value of every row.
 * "fields" limits the columns written; by default they are the columns of the first row. Output
 * "affected" counts the inserted rows.
 */
public class DbLoad extends DbCommand {
    private static final Set<String> CONTROL = Set.of("interface", "schema", "table", "fields", "params", "sql", "batch");

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        Map<String, Object> fixed = new LinkedHashMap<>();
        input.forEach((k, v) -> {
            if (!CONTROL.contains(k)) fixed.put(k, v);
        });
        Object params = input.get("params");
        Iterable<?> rows = params == null ? List.of(Map.of()) : params instanceof Map<?, ?> m ? List.of(m) : ParamConvertor.toIterable(params);
        List<String> fields = new ArrayList<>();
        input.iterableOf("fields", ParamConvertor::toString).forEach(fields::add);
        String table = Util.isEmpty(input.string("schema")) ? input.string("table") : input.string("schema") + "." + input.string("table");
        int affected = 0;
        for (Object o : rows) {
            Map<String, Object> row = new LinkedHashMap<>();
            ParamConvertor.toMap(o).forEach((k, v) -> row.put(ParamConvertor.toString(k), v));
            row.putAll(fixed);
            if (fields.isEmpty()) fields.addAll(row.keySet());
            if (fields.isEmpty()) continue;
            String sql = "INSERT INTO " + table + " (" + String.join(", ", fields) + ") VALUES ("
                    + fields.stream().map(f -> "?").collect(Collectors.joining(", ")) + ")";
            Data one = Data.from("interface", input.get("interface"), "sql", sql, "params", fields.stream().map(row::get).toList());
            Data out = Data.create();
            super.action(one, out, context);
            affected += Math.max(0, (int) out.integer("affected"));
        }
        output.put("affected", affected);
    }
}
