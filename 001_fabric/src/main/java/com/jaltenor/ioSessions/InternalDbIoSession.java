package com.jaltenor.ioSessions;

import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.IoSessionDelegateT;
import com.jaltenor.fabric.common.io.basic.IoJdbc;

/**
 * A session on the system DB, wrapping the IoSession that {@code InternalDb} hands out.
 */
public class InternalDbIoSession extends IoSessionDelegateT<IoSession> {

    public InternalDbIoSession(IoSession session) {
        super(session);
    }

    /**
     * Writes the changes made through this session to the system DB now, instead of at close:
     * commits its open transaction and pending batches. Outside a transaction every statement was
     * already written when it ran.
     */
    public void forceApplyChanges() throws Exception {
        if (delegate() instanceof IoJdbc jdbc && jdbc.connection().getAutoCommit()) {
            return;
        }
        delegate().commit();
    }
}
