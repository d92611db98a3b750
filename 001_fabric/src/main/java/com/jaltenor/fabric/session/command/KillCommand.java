/*
 * Aborts running Fabric tasks by id, either on this node or on one named cluster node. coordinate
 * checks the node id and the ids, and runs executeLocal directly when the node id is LOCAL.
 * Otherwise it sends a 'kill local' statement to the matching alive node and sums the update
 * counts that node returns.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.NodeDistributionResult;
import com.jaltenor.cdbms.NodeDistributionResultMessage;
import com.jaltenor.cdbms.NodesDistributionResult;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.FabricDistributedCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.task.FabricTask;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

public class KillCommand extends FabricDistributedCommand<CommandDefinition.KILL> {

    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<CommandDefinition.KILL> statementParams) throws Exception {
        String[] ids = getIds(statementParams.first());
        // Each id is parsed as a long, so a non-numeric id throws NumberFormatException; only ids
        // that the task manager reports as aborted are counted.
        long count = Stream.of(ids).map(Long::parseLong).filter(FabricTask.manager()::abort).count();
        return FabricResult.rowsAffected(((int)count));
    }

    @Override
    protected FabricResult coordinate(FabricSession session, StatementParams<CommandDefinition.KILL> statementParams) throws Exception {
        StatementParamsFrame<CommandDefinition.KILL> params = statementParams.first();
        String nodeId = params.string(CommandDefinition.KILL.NODE_ID);
        String[] ids = getIds(params);
        // Both a node id and at least one task id are required; otherwise the final
        // IllegalArgumentException is thrown.
        if (!Util.isEmpty(nodeId) && ids.length != 0) {
            if ("LOCAL".equalsIgnoreCase(nodeId)) {
                return executeLocal(session, statementParams);
            }
            // Alive nodes are read at LOCAL_QUORUM and matched on GUID, ignoring case.
            Optional<FabricNode> node =
                    FabricClusterAPI.getNodes(nodeId, Consistency.LOCAL_QUORUM, FabricClusterAPI.NodeStatus.ALIVE)
                            .stream()
                            .filter(n -> n.getGUID().equalsIgnoreCase(nodeId)).findAny();
            if (!node.isPresent()) {
                throw new IllegalArgumentException(String.format("Node id [%s] doesn't exists", nodeId));
            }
            // Example: ids 12 and 15 become 'kill local 12 15', which is sent only to the named
            // node.
            String id = String.join(" ", ids);
            NodesDistributionResult result = distribute(session, "kill local " + id, nodeId);
            // Sums the update count of each node result, which is the number of tasks aborted
            // there, then narrows the total to int.
            long l = result.getNodesResults().stream()
                    .map(NodeDistributionResult::getResultMessage)
                    .mapToLong(NodeDistributionResultMessage::updateCount)
                    .sum();
            return FabricResult.rowsAffected(((int)l));
        }
        throw new IllegalArgumentException("node_id and task_id must be provided, for more details 'help kill'");
    }

    /**
     * Converts every ID parameter value to a string through ParamConvertor.
     */
    private String[] getIds(StatementParamsFrame<CommandDefinition.KILL> params) {
        return Arrays.stream(params.array(CommandDefinition.KILL.ID))
                .map(ParamConvertor::toString)
                .toArray(String[]::new);
    }

}
