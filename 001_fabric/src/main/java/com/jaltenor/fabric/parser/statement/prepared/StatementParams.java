package com.jaltenor.fabric.parser.statement.prepared;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The parameters of one execution of a parsed command: the command text, its parameter frames and
 * the values given for the statement's '?' placeholders.
 */
public class StatementParams<T> {

    /**
     * Text shown instead of a secret value in {@link #maskedParams()}.
     */
    private static final String MASK = "****";

    private final String query;
    private final List<StatementParamsFrame<T>> params;
    private final List<Object> preparedParams;

    public StatementParams(String query, List<StatementParamsFrame<T>> params, List<Object> preparedParams) {
        this.query = query;
        this.params = Collections.unmodifiableList(params);
        this.preparedParams = preparedParams == null ? Collections.emptyList() : Collections.unmodifiableList(preparedParams);
    }

    /**
     * The first frame; an empty frame when the command has none.
     */
    public StatementParamsFrame<T> first() {
        return params.isEmpty() ? new StatementParamsFrame<>(Collections.emptyMap()) : params.get(0);
    }

    public List<StatementParamsFrame<T>> params() {
        return params;
    }

    public String query() {
        return query;
    }

    public List<Object> preparedParams() {
        return preparedParams;
    }

    /**
     * The prepared values as text (null stays null).
     */
    public List<String> stringifyPreparedParams() {
        return preparedParams.stream().map(p -> p == null ? null : String.valueOf(p)).collect(Collectors.toList());
    }

    /**
     * One map per frame, keyed by the constant's name, with values as text; password values are
     * replaced by "****". Used for auditing and display.
     */
    public List<Map<String, String>> maskedParams() {
        return params.stream().map(frame -> {
            Map<String, String> m = new LinkedHashMap<>();
            frame.stream().forEach(e -> {
                String name = String.valueOf(e.getKey());
                Object v = e.getValue();
                m.put(name, v == null ? null : "PASSWORD".equals(name) ? MASK : String.valueOf(v));
            });
            return m;
        }).collect(Collectors.toList());
    }
}
