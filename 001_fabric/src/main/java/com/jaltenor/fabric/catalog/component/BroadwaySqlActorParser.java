/*
 * Turns a Broadway actor that runs a database query or command into a SqlComponent. It collects
 * the actor's constant inputs and expands placeholders in its "sql" input with them, then hands
 * the SQL to SqlParser. When the first parsed table selects all columns, the column set is rebuilt
 * from the keys of the actor's "result" output schema, so the component lists concrete columns.
 */
package com.jaltenor.fabric.catalog.component;

import com.jaltenor.broadway.metadata.Properties;
import com.jaltenor.broadway.metadata.Schema;
import com.jaltenor.broadway.model.Model;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.analyzer.SqlInfo;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

final class BroadwaySqlActorParser implements ComponentParser<Model.Actor> {
    @Override
    public Optional<Component> parse(Model.Actor actor) {
        // Only actors whose type, or parent type, is SourceDbQuery or DbCommand are handled; any
        // other actor gives an empty result.
        if (!isParsableActor(actor)) {
            return Optional.empty();
        }
        // Maps each input name to its constant value; when two inputs share a name, the later one
        // wins.
        Map<String, Object> args = actor.type().inputs()
                .collect(HashMap::new, (m, v) -> m.put(v.name(), v.constValue()), HashMap::putAll);
        // When there is no non-null "sql" input, null is passed to SqlParser.
        String sql = actor.type().inputs().filter(param -> "sql".equals(param.name()))
                .map(p -> p.constValue()).filter(Objects::nonNull).map(Object::toString).findAny()
                .map(str -> Util.dynamicString(str, s -> {
                    // A placeholder starting with '@' names another input, so "@table" is replaced
                    // by input "table"'s constant converted to text; every other placeholder
                    // becomes "?".
                    if (s.charAt(0) == '@') {
                        return ParamConvertor.toString(args.get(s.substring(1)));
                    }
                    return "?";
                })).orElse(null);

        return new SqlParser().parse(sql).filter(SqlComponent.class::isInstance).map(SqlComponent.class::cast)
                .flatMap(sqlComponent -> {
                    SqlInfo info = sqlComponent.info();
                    if (!info.getTables().isEmpty()) {
                        SqlInfo.SqlTable table = info.getTables().getFirst();
                        // For an all-columns table, the columns come from the output schema rather
                        // than from the SQL text.
                        if (table.isAllColumns()) {
                            // The output named "result" is searched, and its schema is followed
                            // through nested items until one has properties.
                            return actor.type().outputs().filter(op -> op.name().equals("result")).map(op -> propsFromSchema(op.schema()))
                                    .filter(Objects::nonNull).findFirst().map(properties -> {
                                        Set<SqlInfo.SqlColumn> cols = new LinkedHashSet<>();
                                        properties.keySet().forEach(k -> cols.add(new SqlInfo.SqlColumn(k, table)));
                                        // The name, type, tables and inner SQL are kept, and only
                                        // the columns are replaced, each tied to the first table.
                                        // When no such schema is found, this branch yields an
                                        // empty Optional, so the actor produces no component.
                                        return new SqlComponent(sqlComponent.name(),
                                                new SqlInfo(info.getType(), cols, new LinkedHashSet<>(info.getTables()), info.getInnerSqls()));
                                    });
                        }
                    }
                    return Optional.of(sqlComponent);
                });
    }

    /**
     * Returns the first non-null properties found while descending through items, or null when the
     * chain of schemas ends.
     */
    private static Properties propsFromSchema(Schema schema) {
        if (schema == null) {
            return null;
        }
        if (schema.properties() != null) {
            return schema.properties();
        } else {
            return propsFromSchema(schema.items());
        }
    }

    static boolean isParsableActor(Model.Actor actor) {
        return "SourceDbQuery".equals(actor.type().name()) || "SourceDbQuery".equals(actor.type().parentType())
                || "DbCommand".equals(actor.type().name()) || "DbCommand".equals(actor.type().parentType());
    }

}
