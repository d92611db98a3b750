package com.jaltenor.cdbms.shared.session;

import com.jaltenor.fabric.common.io.basic.IoJdbc;

import java.sql.Connection;

/**
 * The "fabric" IO session of a flow: JDBC access to the Fabric session that runs the flow.
 */
public class FabricIoSession extends IoJdbc {

    public FabricIoSession(Connection connection) {
        super(connection);
    }
}
