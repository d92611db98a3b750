/*
 * Runs STREAM_SYNC for one LU, either generating an instance finder XML file (GENERATE) or
 * validating one (VALIDATE), and reports the outcome as rows of status, type and description.
 * Exactly one parameter frame is accepted, and it must carry an action and an LU name. When no
 * file name is given, a default /tmp path built from the LU name is used. Rows added by the
 * scanner or validator follow a leading summary row whose status reflects the returned code.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.debug.MdbFinderService;
import com.jaltenor.fabric.session.debug.MdbFinderValidator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class StreamSyncCommand extends SimpleFabricCommand<CommandDefinition.STREAM_SYNC> {

    protected static Log log = Log.a(StreamSyncCommand.class);

    private final String[] columns = {"Status", "Type", "Description"};
    private final Type[] columnTypes = {String.class, String.class, String.class};

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.STREAM_SYNC> args) {
        List<StatementParamsFrame<CommandDefinition.STREAM_SYNC>> params = args.params();

        List<Object[]> res = new ArrayList<>();

        LUType lu;
        String filename = null;

        // Rejects both zero and several parameter frames. Argument errors come back as result rows
        // with a null status and type "ERROR", not as exceptions.
        if (params.size() < 1 || params.size() > 1) {
            res.add(new Object[]{null, "ERROR", "Invalid number of arguments " + params.size() + " Expected 1."});
            return FabricResult.simple(columns, columnTypes, res);
        }

        String action = params.get(0).string(CommandDefinition.STREAM_SYNC.ACTION);
        filename = params.get(0).string(CommandDefinition.STREAM_SYNC.FILE_NAME);
        String luName = params.get(0).string(CommandDefinition.STREAM_SYNC.LU_NAME);

        if (action == null || luName == null) {
            res.add(new Object[]{null, "ERROR", "Invalid arguments Lu_Name " + luName + " Action " + action});
            return FabricResult.simple(columns, columnTypes, res);
        }

        if (filename == null) {
            // For example, LU "CUSTOMER" gives "/tmp/IidFinder.CUSTOMER.tmp.xml". Both actions use
            // the same default, so VALIDATE reads what GENERATE wrote with no name given.
            filename = "/tmp/IidFinder."+luName+".tmp.xml";
        }

        lu = Fabric.getTypeByName(luName);

        // The action must match GENERATE or VALIDATE exactly, including case; anything else falls
        // to the error row at the end.
        if( action.equals("GENERATE")) {
            MdbFinderService finderService = new MdbFinderService();
            // The scanner appends its own rows to res. A return code of 0 means success, and any
            // other value is treated as failure.
            int status = finderService.scanLuType(lu,filename,res);
            if (status == 0) {
                // The summary row is inserted at index 0, so it comes before the rows that
                // scanLuType added.
                res.add(0, new Object[]{"SUCCESS", null, "STREAM_SYNC xml file was successfully generated."});
            } else {
                res.add(0, new Object[]{"FAILED", null, "STREAM_SYNC xml file generation has failed with error below."});
            }
            return FabricResult.simple(columns, columnTypes, res);
        } else if( action.equals("VALIDATE")) {
            MdbFinderValidator validator = new MdbFinderValidator();
            // Same contract as generation: rows are appended to res, and 0 is success.
            int status = validator.run(lu,filename,res);
            if (status == 0) {
                res.add(0, new Object[]{"SUCCESS", null, "STREAM_SYNC xml file was validated."});
            } else {
                res.add(0, new Object[]{"FAILED", null, "STREAM_SYNC xml file validation has failed with error below."});
            }
            return FabricResult.simple(columns, columnTypes, res);
        } else {
            res.add(new Object[]{null, "ERROR", "Invalid argument Action "+action+" Should be GENERATE or VALIDATE"});
            return FabricResult.simple(columns, columnTypes, res);
        }
    }
}
