/*
 * Runs a DbCommand whose SQL is first set to RELEASE followed by the comma-joined luType values.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.actors.builtin.DbCommand;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;

import java.util.ArrayList;
import java.util.List;

public class ReleaseActor extends DbCommand {

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        Iterable<String> itr = input.iterable("luType");
        List<String> list = new ArrayList<String>();
        itr.forEach(list::add);
        // With no luType values, the sql input stays as given; ["A", "B"] gives "RELEASE A, B".
        if (!list.isEmpty())
            input.put("sql", "RELEASE " + String.join(", ", list));
        super.action(input, output, context);
    }
}
