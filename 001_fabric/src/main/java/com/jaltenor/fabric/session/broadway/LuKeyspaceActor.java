/*
 * Writes to "keyspace" the keyspace name that Utils.keySpaceFromLuName derives from the input's
 * luType.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.shared.Utils;

public class LuKeyspaceActor implements Actor {

    @Override
    public void action(Data input, Data output) {
        output.put("keyspace", Utils.keySpaceFromLuName(input.string("luType")));
    }

}
