// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.actors.masking;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;

/**
 * Generates synthetic rows: runs the generator flow named by "flowName" for the "parent_rows"
 * input, with the row counts given by "distribution", and outputs the rows as "result".
 */
public class RowsGenerator implements Actor {

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        throw new UnsupportedOperationException("gap");
    }
}
