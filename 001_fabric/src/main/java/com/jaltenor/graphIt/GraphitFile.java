package com.jaltenor.graphIt;

import com.jaltenor.cdbms.shared.user.UserCode;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.graphIt.pool.GraphitPool;
import com.jaltenor.graphIt.serialize.Serializer;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compiled graphit file: a JSON tree of fields that builds a document from Fabric commands and
 * SQL run on the Fabric session of the current execution.
 * <pre>{@code
 * {"exposeAsEndpoint": true, "path": "customer", "category": "crm", "description": "...",
 *  "params": [{"name": "id", "dataType": "integer"}],
 *  "children": [
 *    {"code": "GET Customer.${id}"},                                     (no name: run, its object merged)
 *    {"name": "customer", "type": "object", "code": "SELECT * FROM customer", "children": [
 *      {"name": "name", "code": "first_name"},                            (a column of an enclosing row)
 *      {"name": "orders", "type": "array", "code": "SELECT order_id FROM orders WHERE customer_id = ${customer_id}"}]}]}
 * }</pre>
 * A field's type is "value" (a name of an enclosing row or param, or the first column of the first
 * row of its code), "object" (the first row, or one object without code) or "array" (one element
 * per row); without a type it is "object" when it has children, else "value". An object or array
 * element is its children by name evaluated in the scope of its row, or the row itself when it has
 * no children. {@code ${name}} in code is bound as a parameter from the nearest enclosing row or
 * the params (names match in any case); a literal backslash-n is a space.
 */
public final class GraphitFile implements GraphitPool.Graphit {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final String fileName;
    private final Field root;

    private GraphitFile(String fileName, Field root) {
        this.fileName = fileName;
        this.root = root;
    }

    /** Compiles the text of a graphit file; text that is no graphit JSON object is refused. */
    public static GraphitFile compile(String fileName, byte[] text) {
        Field root;
        try {
            root = Json.get().fromJson(new String(text, StandardCharsets.UTF_8), Field.class);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid graphit file " + fileName + ": " + e.getMessage(), e);
        }
        if (root == null) {
            throw new IllegalArgumentException("Invalid graphit file " + fileName + ": it is empty");
        }
        root.check(fileName);
        return new GraphitFile(fileName, root);
    }

    public boolean exposeAsEndpoint() {
        return root.exposeAsEndpoint;
    }

    /** The path the file is served at: its path, else its file name without extension. */
    public String invocationPath() {
        if (!Util.isEmpty(root.path)) {
            return root.path;
        }
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    public String category() {
        return Util.def(root.category, "");
    }

    @Override
    public void run(Map<String, Object> params, Serializer.Type format, Writer out) {
        Map<String, Object> scope = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        params.keySet().forEach(k -> scope.put(k, params.get(k)));
        if (root.params != null) {
            for (Param p : root.params) {
                scope.put(p.name, convert(scope.get(p.name), p.dataType));
            }
        }
        Object document;
        try {
            document = value(root, new Scope(null, scope), UserCode.fabric());
        } catch (SQLException e) {
            throw new IllegalStateException("Graphit " + fileName + " failed: " + e.getMessage(), e);
        }
        Serializer.write(document, format, out);
    }

    private static Object convert(Object value, String dataType) {
        if (value == null || Util.isEmpty(dataType)) {
            return value;
        }
        return switch (dataType.toLowerCase()) {
            case "integer", "int", "long" -> ParamConvertor.toInteger(value);
            case "real", "double", "float", "number" -> ParamConvertor.toReal(value);
            case "boolean" -> ParamConvertor.toBool(value);
            case "string", "text" -> ParamConvertor.toString(value);
            default -> value;
        };
    }

    private Object value(Field f, Scope scope, Connection session) throws SQLException {
        switch (f.type()) {
            case "value" -> {
                if (Util.isEmpty(f.code)) {
                    return null;
                }
                String code = f.code.trim();
                Matcher v = VARIABLE.matcher(code);
                if (v.matches()) {
                    return scope.get(v.group(1).trim());
                }
                if (NAME.matcher(code).matches() && scope.has(code)) {
                    return scope.get(code);
                }
                List<Map<String, Object>> rows = rows(f.code, scope, session);
                return rows.isEmpty() || rows.get(0).isEmpty() ? null : rows.get(0).values().iterator().next();
            }
            case "object" -> {
                List<Map<String, Object>> rows = Util.isEmpty(f.code) ? List.of(new LinkedHashMap<>()) : rows(f.code, scope, session);
                return rows.isEmpty() ? null : element(f, rows.get(0), scope, session);
            }
            default -> {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> row : rows(f.code, scope, session)) {
                    list.add(element(f, row, scope, session));
                }
                return list;
            }
        }
    }

    private Object element(Field f, Map<String, Object> row, Scope scope, Connection session) throws SQLException {
        if (Util.isEmpty(f.children)) {
            return row;
        }
        Scope inner = new Scope(scope, row);
        Map<String, Object> object = new LinkedHashMap<>();
        for (Field child : f.children) {
            Object v = value(child, inner, session);
            if (!Util.isEmpty(child.name)) {
                object.put(child.name, v);
            } else if (v instanceof Map<?, ?> m) {
                m.forEach((k, x) -> object.put(String.valueOf(k), x));
            }
        }
        return object;
    }

    /** Runs the code with its variables bound as parameters; a command without a result set gives no rows. */
    private List<Map<String, Object>> rows(String code, Scope scope, Connection session) throws SQLException {
        List<Object> values = new ArrayList<>();
        String sql = Util.dynamicString(code.replaceAll("\\\\n", " "), true, name -> {
            values.add(scope.get(name.trim()));
            return "?";
        });
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = session.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            if (!ps.execute()) {
                return rows;
            }
            try (ResultSet rs = ps.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.put(md.getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The names visible to a field: the rows of the enclosing fields, then the params. */
    private record Scope(Scope parent, Map<String, Object> values) {
        boolean has(String name) {
            for (Scope s = this; s != null; s = s.parent) {
                if (s.values.keySet().stream().anyMatch(name::equalsIgnoreCase)) {
                    return true;
                }
            }
            return false;
        }

        Object get(String name) {
            for (Scope s = this; s != null; s = s.parent) {
                for (Map.Entry<String, Object> e : s.values.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(name)) {
                        return e.getValue();
                    }
                }
            }
            throw new IllegalArgumentException("Graphit variable " + name + " is not defined");
        }
    }

    /** A field of the file, as written in its JSON. */
    private static final class Field {
        String name;
        String type;
        String code;
        boolean exposeAsEndpoint;
        String path;
        String category;
        String description;
        List<Param> params;
        List<Field> children;

        String type() {
            return Util.isEmpty(type) ? (Util.isEmpty(children) ? "value" : "object") : type.toLowerCase();
        }

        void check(String fileName) {
            String t = type();
            if (!t.equals("value") && !t.equals("object") && !t.equals("array")) {
                throw new IllegalArgumentException("Invalid graphit file " + fileName + ": field " + Util.def(name, "") + " has the type " + type + " (value, object or array)");
            }
            if (t.equals("array") && Util.isEmpty(code)) {
                throw new IllegalArgumentException("Invalid graphit file " + fileName + ": the array field " + Util.def(name, "") + " has no code");
            }
            if (params != null && params.stream().anyMatch(p -> Util.isEmpty(p.name))) {
                throw new IllegalArgumentException("Invalid graphit file " + fileName + ": a param has no name");
            }
            if (children != null) {
                children.forEach(c -> c.check(fileName));
            }
        }
    }

    /** A declared param of the file. */
    private static final class Param {
        String name;
        String dataType;
    }
}
