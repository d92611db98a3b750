/*
 * Describes one batch process as a two-column key/value table. It loads the batch, fails with
 * CdbmsException if it is missing, then adds one row per attribute. Most values come from the
 * batch's args map, with readable defaults for absent keys. The helpers derive the displayed
 * command type, entity-inclusion summary, worker count and node count.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.batchProcess.BatchProcessConfig;
import com.jaltenor.cdbms.batchProcess.BatchProcessDetails;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.BATCH_INFO;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class BatchProcessInfoCommand extends SimpleFabricCommand<CommandDefinition.BATCH_INFO> {
    @Override
    public FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.BATCH_INFO> statementParams)
            throws SQLException {

        StatementParamsFrame<BATCH_INFO> map = statementParams.first();
        String bId = map.string(BATCH_INFO.BATCH_ID);

        BatchProcessDetails bpDetails = new BatchProcessDetails(bId);

        if(!bpDetails.isBatchProcessExists())
            throw new CdbmsException(String.format("Batch process with id '%s' was not found", bId));

        ArrayList<Object[]> list = new ArrayList<>();
        list.add(new Object[]{"Batch command", bpDetails.getBatchProcessData().batchProcessCommand});
        list.add(new Object[]{"LU Name", bpDetails.getBatchProcessData().luName});
        // parseCmdType classifies the command by its leading keyword, case-insensitively.
        list.add(new Object[]{"Command Type", parseCmdType(bpDetails.getBatchProcessData().fabricCommand)});
        list.add(new Object[]{"Fabric Command", bpDetails.getBatchProcessData().fabricCommand});
        list.add(new Object[]{"Max no. workers per node", getMaxWorkers(bpDetails.getBatchProcessData().args)});
        list.add(new Object[]{"Entity Inclusion", getEntityInclusion(bpDetails.getBatchProcessData().args)});
        list.add(new Object[]{"Source Interface", Util.def(bpDetails.getBatchProcessData().args.get("SRC_DB_INTERFACE_NAME"), "") });
        // The "false" default applies only when the key is absent; a key present with a null value
        // is shown as null.
        list.add(new Object[]{"Generate Entities First", bpDetails.getBatchProcessData().args.containsKey("GENERATE_ENTITIES_FIRST") ? bpDetails.getBatchProcessData().args.get("GENERATE_ENTITIES_FIRST"): "false" });
        list.add(new Object[]{"Affinity", Util.def(bpDetails.getBatchProcessData().args.get("AFFINITY"), "") });
        list.add(new Object[]{"Job Affinity", Util.def(bpDetails.getBatchProcessData().args.get("JOB_AFFINITY"), "") });
        // Async, Environment and Execution id are shown as stored, with no default, so they may be
        // null.
        list.add(new Object[]{"Async", bpDetails.getBatchProcessData().args.get("IS_ASYNC") });
        list.add(new Object[]{"Max No. of Nodes", getMaxNodes(bpDetails.getBatchProcessData().args)});
        list.add(new Object[]{"Environment", bpDetails.getBatchProcessData().args.get("environment_name")});
        list.add(new Object[]{"Allow Multiple Batch Executions",Util.def(bpDetails.getBatchProcessData().args.get("ALLOW_MULTIPLE"),"false")});
        list.add(new Object[]{"Execution id",bpDetails.getBatchProcessData().args.get("EXECUTION_ID")});

        return FabricResult.simple(new String[]{"key", "value"},
                new Type[]{String.class, String.class}, list);

    }


    /**
     * The source is chosen by precedence: INSTANCE_GROUP first, then INSTANCES_LIST, then
     * SRC_DB_QUERY, and an empty string when none is set.
     */
    private static String getEntityInclusion(Map<String, String> args){
        if(!Util.isEmpty(args.get("INSTANCE_GROUP"))){
            String ie=args.get("INSTANCE_GROUP");
            // A leading "ei:" is stripped, e.g. "ei:grp1" is shown as "grp1"; other values pass
            // through unchanged.
            return ie.startsWith("ei:")?ie.substring("ei:".length()):ie;
        }else if(!Util.isEmpty(args.get("INSTANCES_LIST"))){
            // Counts entries as commas plus one: "1,2,3" reduces to ",," of length 2, giving
            // "Instances list (3)"; a trailing comma adds one to the count.
            return String.format("Instances list (%s)", args.get("INSTANCES_LIST").replaceAll("[^,]","").length()+1);
        }else{
            return Util.def(args.get("SRC_DB_QUERY"),"");
        }
    }

    private static String getMaxNodes(Map<String, String> args) {
        // "All" is shown when no node cap is stored.
        if (args.get("MAX_NODES") != null) {
            return args.get("MAX_NODES");
        }
        return "All";
    }

    private static String getMaxWorkers(Map<String, String> args){
        if (args.get("MAX_WORKERS") != null) {
            return args.get("MAX_WORKERS");
        }
        // Without a per-batch value the configured MAX_WORKERS_PER_NODE is shown, so the figure
        // reflects the current configuration.
        return String.valueOf(Configurator.load(BatchProcessConfig.class).MAX_WORKERS_PER_NODE);
    }

    private static String parseCmdType(String cmd){
        // Lower-casing makes the prefix match case-insensitive, e.g. "BROADWAY flow" gives
        // "Broadway"; anything unmatched gives "Unknown".
        cmd = cmd.toLowerCase();
        if(cmd.startsWith("sync_instance"))
            return "Sync";
        else if(cmd.startsWith("broadway"))
            return "Broadway";
        else if(cmd.startsWith("cdc"))
            return "CDC";
        else
            return "Unknown";
    }
    @Override
    public Set<PermissionActions> requiredPermissions() {
        // Declares BATCH and BATCH_READ as the permissions tied to this command.
        return EnumSet.of(PermissionActions.BATCH,PermissionActions.BATCH_READ);
    }
}
