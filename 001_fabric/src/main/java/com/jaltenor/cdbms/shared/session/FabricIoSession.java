package com.jaltenor.cdbms.shared.session;

import com.jaltenor.fabric.common.io.basic.IoJdbc;

import java.sql.Connection;

/**
 * The "fabric" IO session of a flow: JDBC access to the Fabric session that runs the flow. Closing
 * it leaves that session open: it belongs to the caller of the flow.
 */
public class FabricIoSession extends IoJdbc {

    public FabricIoSession(Connection connection) {
        super(connection);
    }

    @Override
    public void close() {
        // the Fabric session outlives the flow's use of it
    }
}
