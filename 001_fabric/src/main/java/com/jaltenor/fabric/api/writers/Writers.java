package com.jaltenor.fabric.api.writers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.common.Json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Registry of the writers that serialize endpoint results of particular types, and the writing
 * of a result as JSON (Gson), XML (Jackson) or CSV.
 */
public final class Writers {
    private static final List<Unwrapper<?>> UNWRAPPERS = new CopyOnWriteArrayList<>();
    private static final XmlMapper XML = xmlMapper();

    private Writers() {
    }

    /**
     * Turns a result value of one type (e.g. a JDBC result set) into plain values (maps, lists,
     * scalars) that the format writers serialize.
     */
    public interface Unwrapper<T> {
        Class<T> type();

        Object unwrap(T value) throws Exception;
    }

    /**
     * Adds a result writer.
     */
    public static void register(Unwrapper<?> unwrapper) {
        UNWRAPPERS.add(unwrapper);
    }

    /**
     * The content type written for a format.
     */
    public static String contentType(Endpoint.Produce produce) {
        return switch (produce) {
            case JSON -> "application/json;charset=utf-8";
            case XML -> "application/xml;charset=utf-8";
            case CSV -> "text/csv;charset=utf-8";
        };
    }

    /**
     * Writes the result in the format; null fields are written only when serializeNull is set.
     */
    public static void write(Object result, Endpoint.Produce produce, boolean serializeNull, OutputStream out) throws Exception {
        Object value = unwrap(result);
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        switch (produce) {
            case JSON -> (serializeNull ? Json.get(Json.Feature.SERIALIZE_NULLS) : Json.get()).toJson(value, w);
            case XML -> xmlWriter(value, serializeNull).writeValue(w, value);
            case CSV -> csv(value, w);
        }
        w.flush();
    }

    /**
     * Applies the registered unwrappers to the value and, one level at a time, to the values of
     * its maps and lists; containers are copied only when something inside them changed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object unwrap(Object value) throws Exception {
        if (value == null) {
            return null;
        }
        for (Unwrapper u : UNWRAPPERS) {
            if (u.type().isInstance(value)) {
                return unwrap(u.unwrap(value));
            }
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            boolean changed = false;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object v = unwrap(e.getValue());
                changed |= v != e.getValue();
                copy.put(e.getKey(), v);
            }
            return changed ? copy : value;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            boolean changed = false;
            for (Object o : list) {
                Object v = unwrap(o);
                changed |= v != o;
                copy.add(v);
            }
            return changed ? copy : value;
        }
        return value;
    }

    private static XmlMapper xmlMapper() {
        XmlMapper m = new XmlMapper();
        m.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        m.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        m.getFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        return m;
    }

    private static ObjectWriter xmlWriter(Object value, boolean serializeNull) {
        XmlMapper m = XML;
        if (!serializeNull) {
            m = XML.copy();
            m.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }
        ObjectWriter w = m.writer();
        if (value == null || !value.getClass().isAnnotationPresent(JacksonXmlRootElement.class)) {
            w = w.withRootName("result");
        }
        return w;
    }

    /**
     * Rows (maps) are written as a header line of the column names and one line per row; other
     * values one per line. Objects are first turned into maps and lists through their JSON form.
     */
    private static void csv(Object result, Writer w) throws IOException {
        if (result == null) {
            return;
        }
        Object value = result instanceof CharSequence || result instanceof Number || result instanceof Boolean ? result
                : Json.get(Json.Feature.SERIALIZE_NULLS).fromJson(Json.get(Json.Feature.SERIALIZE_NULLS).toJson(result));
        Collection<?> rows = value instanceof Map<?, ?> m ? List.of(m)
                : value instanceof Collection<?> c ? c
                : value instanceof Object[] a ? List.of(a)
                : List.of(value);
        LinkedHashSet<Object> columns = new LinkedHashSet<>();
        rows.stream().filter(Map.class::isInstance).forEach(r -> columns.addAll(((Map<?, ?>) r).keySet()));
        if (!columns.isEmpty()) {
            w.write(columns.stream().map(Writers::csvCell).collect(Collectors.joining(",")) + "\n");
        }
        for (Object r : rows) {
            if (r instanceof Map<?, ?> m) {
                w.write(columns.stream().map(c -> csvCell(m.get(c))).collect(Collectors.joining(",")) + "\n");
            } else {
                w.write(csvCell(r) + "\n");
            }
        }
    }

    private static String csvCell(Object v) {
        if (v == null) {
            return "";
        }
        String s = String.valueOf(v);
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }
}
