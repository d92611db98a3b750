package com.jaltenor.internalDb;

import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.internalDb.daoInterface.DaoInterface;
import com.jaltenor.ioSessions.InternalDbIoSession;

/**
 * The system DB: the server's own keyspaces (users, roles, LU type versions, jobs, nodes, ...).
 * The instance is set at start, when the system DB is opened.
 */
public class InternalDb {
    public static InternalDb instance;

    /**
     * A new session on the system DB; it is also an IoTransaction.
     */
    public IoSession getIoSession() {
        throw new UnsupportedOperationException("gap");
    }

    public InternalDbIoSession getInternalDbIoSession() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The statement-level access used by the DAOs and the CQL command.
     */
    public DaoInterface daoInterfaceImpl() {
        throw new UnsupportedOperationException("gap");
    }
}
