package com.jaltenor.fabric.fabricdb.metadata;

import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The changes that setting a schema made to the deployed one.
 */
public class Delta {
    public static final Delta EMPTY = new Delta(Collections.emptyList());

    private final List<DeltaEvent> changes;

    public Delta(List<DeltaEvent> changes) {
        this.changes = List.copyOf(changes);
    }

    public boolean changed() {
        return !changes.isEmpty();
    }

    public Collection<DeltaEvent> changes() {
        return changes;
    }

    /**
     * Creates or alters the schema's tables and indices in the database behind the connection.
     */
    public static void apply(Schema schema, Connection conn) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public String toString() {
        return changes.toString();
    }
}
