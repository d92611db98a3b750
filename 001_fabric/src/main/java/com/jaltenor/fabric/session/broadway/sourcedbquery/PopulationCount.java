/*
 * Runs the row-count callback from the context's externals once per action, falling back to a
 * no-op; close resets it.
 */
package com.jaltenor.fabric.session.broadway.sourcedbquery;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;

public class PopulationCount implements Actor {

    private static final Runnable EMPTY = () -> { };

    private Runnable rowCount = EMPTY;

    @Override public void action(Data input, Data output, Context context) throws Exception {
        // Lookup repeats until an entry is found, since a missing one leaves EMPTY in place.
        if (rowCount == EMPTY) {
            rowCount = (Runnable) context.externals().getOrDefault("_K2_ROW_COUNT", EMPTY);
        }
        rowCount.run();
    }

    @Override public void close() throws Exception {
        rowCount = EMPTY;
    }
}
