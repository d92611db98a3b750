/*
 * Deletes the LU instances listed in the statement, one result row per parameter frame, and
 * requires the DELETE_INSTANCE permission. Each deletion is handled on its own: a failure becomes
 * a Failure row, and the remaining instances are still processed.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.sync.DeleteInstance;

import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

public class DeleteInstanceCommand extends SimpleFabricCommand<CommandDefinition.DELETE_INSTANCE>
{

    private static final Log log = Log.a(DeleteInstanceCommand.class);
    private static final String[] COLS = new String[] { "LU name", "Instance", "Status", "*Note" };
    private static final Type[] CMD_TYPES = new Type[] { String.class, String.class, String.class, String.class };

    public DeleteInstanceCommand()
    {
        // The column names and types passed to the base class must line up with the four-element
        // rows built in erase.
        super(COLS, CMD_TYPES);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.DELETE_INSTANCE> statementParams)
    {
        return statementParams.params().stream().map(p -> erase(session, p.string(CommandDefinition.DELETE_INSTANCE.LU_NAME), p.string(CommandDefinition.DELETE_INSTANCE.IID), p.bool(CommandDefinition.DELETE_INSTANCE.MDB_FINDER))).collect(Collectors.toList());
    }

    private Object[] erase(FabricSession session, String luName, String iid, boolean isMdbFinder)
    {
        String err = "";
        boolean success = false;
        try {
            // The MDB_FINDER flag is passed negated as the last argument of DeleteInstance.delete.
            success =  DeleteInstance.delete(session, luName, iid, !isMdbFinder);
            // A false return means the delete did not succeed; for example, the row becomes [LU
            // name, IID, "Failure", "Instance not found"].
            if(!success){
                err = "Instance not found";
            }
        } catch (Exception e) {
            // The exception is logged and its message becomes the row's note, so one failed
            // instance does not stop the rest of the batch.
            log.error(e);
            err = e.getMessage();
        }

        // Status is derived only from success, so an exception and a false return both report
        // Failure and differ only in the note.
        return new Object[] { luName, iid, success ? "Success" : "Failure", err };
    }

    @Override
    public Set<PermissionActions> requiredPermissions()
    {
        return EnumSet.of(PermissionActions.DELETE_INSTANCE);
    }
}
