package com.jaltenor.fabric.systemDbProxy;

import com.jaltenor.fabric.common.io.IoCommand;

/**
 * The Fabric-specific commands understood in system-DB proxy mode; NONE marks plain SQL.
 */
public enum InternalDbIoSessionCommand {
    NONE;

    /**
     * The command the query text names, or NONE for plain SQL.
     */
    public static InternalDbIoSessionCommand parse(String query) {
        throw new UnsupportedOperationException("gap");
    }

    public IoCommand.Result execute(Object[] params) throws Exception {
        throw new UnsupportedOperationException("gap");
    }
}
