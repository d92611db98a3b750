package com.jaltenor.ioSessions;

import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.IoSessionDelegateT;

/**
 * A session on the system DB, wrapping the IoSession that {@code InternalDb} hands out.
 */
public class InternalDbIoSession extends IoSessionDelegateT<IoSession> {

    public InternalDbIoSession(IoSession session) {
        super(session);
    }

    /**
     * Writes the changes made through this session to the system DB now, instead of at close.
     */
    public void forceApplyChanges() throws Exception {
        throw new UnsupportedOperationException("gap");
    }
}
