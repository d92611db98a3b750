/*
 * Answers with the cluster id from ClusterUtil as a single text column named cluster_id.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.util.Collections;

public class ClusterIdInfoCommand extends SimpleFabricCommand<CommandDefinition.CLUSTER_ID>
{
    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.CLUSTER_ID> statementParams) {
        // Collections.singleton makes the row source exactly one element, so the result always has
        // one row.
        return FabricResult.simpleSingleColumn("cluster_id" ,
                String.class,
                Collections.singleton(ClusterUtil.getClusterId()));
    }
}
