// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.actors.builtin;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.io.IoSession;

/**
 * Base of actors that work on the IO session of the interface named by the "interface" input.
 * action opens that session into {@link #session}; subclasses call super.action first, then use it.
 */
public abstract class AbstractIoSession implements Actor {
    protected IoSession session;

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        if (session == null) {
            session = context.ioProvider().createSession(input.string("interface"));
        }
    }

    @Override
    public void close() throws Exception {
        IoSession s = session;
        session = null;
        if (s != null) s.close();
    }
}
