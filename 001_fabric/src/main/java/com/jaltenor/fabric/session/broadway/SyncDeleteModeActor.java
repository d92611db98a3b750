/*
 * Applies a delete mode to one table in the current LU schema. "All" immediately runs DELETE FROM
 * schema.table on the fabric session. "NonUpdated" fetches or creates a delete-non-updated
 * strategy for that table in the session's sync context and prepares it. Any other mode does
 * nothing. The schema is the execution's LU type name, and both schema and table must be non-empty
 * before the mode is parsed.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.lut.SyncProperties;
import com.jaltenor.cdbms.session.SyncContext;
import com.jaltenor.cdbms.shared.session.FabricIoSession;
import com.jaltenor.cdbms.sync.deleteNonUpdated.DeleteNonUpdatedContext;
import com.jaltenor.cdbms.sync.deleteNonUpdated.DeleteNonUpdatedStrategy;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoCommand;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.session.FabricSession;

public class SyncDeleteModeActor implements Actor  {

    /**
     * Filled as schema then table: schema "S" and table "t" give "DELETE FROM S.t".
     */
    private final static String DELETE_ALL = "DELETE FROM %s.%s";

    private static DeleteNonUpdatedContext getDeleteNonUpdatedContext(Context context) throws Exception {

        FabricIoSession ioSession = (FabricIoSession) context.ioProvider().createSession("fabric").unwrap();

        FabricSession fabricSession = ioSession.connection().unwrap(FabricSession.class);
        DeleteNonUpdatedContext deleteNonUpdatedCtx = fabricSession.sessionSyncContext().getContext(SyncContext.ContextType.DELETE_NON_UPDATED);

        // NonUpdated mode cannot run unless the session's sync context already holds a
        // delete-non-updated context; this fails fast instead of failing later on a null.
        if (deleteNonUpdatedCtx == null) {
            throw new IllegalStateException("Delete non updated context was not found");

        } else {
            return fabricSession.sessionSyncContext().getContext(SyncContext.ContextType.DELETE_NON_UPDATED);
        }
    }

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        String mode = input.string("deleteMode");
        String tableName = input.string("table");
        // The schema is taken from the running flow's LU type rather than from the input, so the
        // delete always targets the current LU.
        String schema = FabricAbstractActor.getExecution(context).context().input().luType().luName;
        if (Util.isEmpty(tableName)) {
            throw new IllegalArgumentException("table name is missing");
        } else if (Util.isEmpty(schema)) {
            throw new IllegalArgumentException("schema name is missing");
        }
        SyncProperties.DeleteMethod modeEnum = Util.parseEnum(SyncProperties.DeleteMethod.class, mode);
        switch (modeEnum) {
            case All: {
                String query = String.format(DELETE_ALL, schema, tableName);
                IoSession fabric = context.ioProvider().createSession("fabric");
                // try-with-resources closes the statement even when the delete throws.
                try(IoCommand.Statement stmt = fabric.statement()) {
                    stmt.execute(query);
                }
                break;
            }
            case NonUpdated: {
                DeleteNonUpdatedContext deleteNonUpdatedCtx = getDeleteNonUpdatedContext(context);
                // The strategy is looked up by the table and schema pair and created only when
                // absent; prepare is then called on it.
                DeleteNonUpdatedStrategy du = deleteNonUpdatedCtx.computeIfAbsentDeleteNonUpdatedStrategy(new TableSchema(tableName, schema));
                du.prepare();
                break;
            }
            default:
                break;
        }
    }
}
