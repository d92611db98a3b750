// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.actors.builtin;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.io.IoCommand;

/**
 * Runs a statement on the interface named by the "interface" input. Inputs: "sql" (with ${field}
 * placeholders taken from the other input fields) and "params" (the bound values); output "result"
 * iterates the result rows as maps keyed by column label.
 */
public class DbCommand implements Actor {

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Runs one statement on the actor's session; batch runs it as part of a batch.
     */
    protected IoCommand.Result execute(boolean batch, String sql, Object... params) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("gap");
    }
}
