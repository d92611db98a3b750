package com.jaltenor.fabric.parser.statement.prepared;

import com.jaltenor.fabric.parser.statement.Statement;

import java.util.Collections;
import java.util.List;
import java.util.Map;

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
     * Fills the placeholders of the frames with the given values, in order.
     */
    public StatementParams<T> bind(Object... params) {
        throw new UnsupportedOperationException("gap");
    }
}
