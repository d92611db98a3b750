package com.jaltenor.fabric.parser.statement.prepared;

import com.jaltenor.fabric.parser.statement.NamedParams;
import com.jaltenor.fabric.parser.statement.Statement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * A parsed Fabric command: its definition, the parameter frames as written (possibly holding '?'
 * placeholders) and the number of placeholders. It may be shared through the parse cache, so
 * {@link #bind(Object...)} leaves it unchanged apart from the query text.
 */
public class ParserPreparedStatement<T extends CommandDefinition> implements Statement {

    private final Class<T> commandDefinition;
    private final List<Map<T, Object>> frames;
    private final int paramsCount;
    private volatile String query;

    public ParserPreparedStatement(Class<T> commandDefinition, List<Map<T, Object>> frames, int paramsCount) {
        this.commandDefinition = commandDefinition;
        this.frames = Collections.unmodifiableList(frames);
        this.paramsCount = paramsCount;
    }

    @Override
    public Class<? extends CommandDefinition> commandDefinition() {
        return commandDefinition;
    }

    @Override
    public int paramsCount() {
        return paramsCount;
    }

    /**
     * Sets the command text that bound parameters report as their query.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * True when the command has no parameter frames.
     */
    public boolean isEmpty() {
        return frames.isEmpty();
    }

    /**
     * The number of parameter frames.
     */
    public int size() {
        return frames.size();
    }

    /**
     * Fills the placeholders of the frames with the given values, in order. The frames of this
     * statement are left as they are: the bound frames are new maps.
     */
    public StatementParams<T> bind(Object... params) {
        Object[] values = params == null ? new Object[0] : params.clone();
        List<StatementParamsFrame<T>> bound = new ArrayList<>(frames.size());
        for (Map<T, Object> frame : frames) {
            Map<T, Object> m = new LinkedHashMap<>();
            frame.forEach((k, v) -> m.put(k, bindValue(v, values)));
            bound.add(new StatementParamsFrame<>(m));
        }
        return new StatementParams<>(query, bound, Arrays.asList(values));
    }

    private static Object bindValue(Object v, Object[] params) {
        if (v instanceof Placeholder p) {
            if (p.index() >= params.length) {
                throw new IllegalArgumentException("No value specified for parameter " + (p.index() + 1));
            }
            return params[p.index()];
        }
        if (v instanceof Object[] a) {
            return Arrays.stream(a).map(x -> bindValue(x, params)).toArray();
        }
        if (v instanceof NamedParams np) {
            Map<String, Object> m = new LinkedHashMap<>();
            np.keys().forEach(k -> m.put(k, bindValue(np.get(k), params)));
            return new NamedParams(m);
        }
        if (v instanceof Deferred d) {
            return d.bind(x -> bindValue(x, params));
        }
        return v;
    }

    @Override
    public String toString() {
        return commandDefinition.getSimpleName() + frames;
    }

    /**
     * The n-th '?' of the command text (from 0), standing for a value given to {@link #bind}.
     */
    public record Placeholder(int index) {
        @Override
        public String toString() {
            return "?" + (index + 1);
        }
    }

    /**
     * A parsed value holding placeholders inside (e.g. a resource list); bind builds the bound
     * value with the given binder, which maps each placeholder to its value.
     */
    public interface Deferred {
        Object bind(UnaryOperator<Object> binder);
    }
}
