package com.jaltenor.cdbms.shared.user;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.Db;
import com.jaltenor.fabric.common.Log;

/**
 * The API that project code (LU functions, actors) calls on the server: the log, the LU type of
 * the current execution and the database interfaces by name.
 */
public final class UserCode {

    public static final Log log = Log.a(UserCode.class);

    private UserCode() {
    }

    /**
     * The LU type of the execution running on this thread.
     */
    public static LUType getLuType() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The database interface with the name, e.g. "FabricDB" for the Fabric session itself.
     */
    public static Db db(String interfaceName) {
        throw new UnsupportedOperationException("gap");
    }
}
