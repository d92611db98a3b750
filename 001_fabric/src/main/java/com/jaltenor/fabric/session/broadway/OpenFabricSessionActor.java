/*
 * Opens an IO session on the interface named by the "interface" input, passing fabricSession=true;
 * the returned session is neither kept nor written to output.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.Util;

public class OpenFabricSessionActor implements Actor  {

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        context.ioProvider().createSession(input.string("interface"), Util.map(
                "fabricSession", true));
    }
}
