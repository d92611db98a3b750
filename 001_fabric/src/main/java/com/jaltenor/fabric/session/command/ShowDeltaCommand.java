/*
 * Returns the stored delta updates for one instance of a proactive LU as rows of instance id,
 * update time and the triggered message as JSON. Under partitioned delta storage, each instance id
 * has an owner node. Unless the session's LOCAL option is set, a request for an instance owned by
 * another node is re-sent there as a SHOW_DELTA command, and that node's rows are returned.
 * Otherwise the updates are streamed from the partitioned delta service. With any other storage
 * type the result is empty.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.NodeDistributionResult;
import com.jaltenor.cdbms.NodeDistributorParams;
import com.jaltenor.cdbms.NodesDistributor;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.finder.IidRangeAssignor;
import com.jaltenor.cdbms.finder.PartitionedDeltaService;
import com.jaltenor.cdbms.finder.queues.FinderQueueResult;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.IifProperties;
import com.jaltenor.cdbms.shared.trace.Trace;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.security.PermissionVerifier;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ShowDeltaCommand extends SimpleFabricCommand<CommandDefinition.SHOW_DELTA> {

    private static final String[] COLS = {"Iid", "Update Time", "Delta"};
    private static final Type[] CMD_TYPES = {String.class, String.class, String.class};

    public ShowDeltaCommand() {
        super(COLS, CMD_TYPES);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.SHOW_DELTA> statementParams) throws Exception {
        StatementParamsFrame<CommandDefinition.SHOW_DELTA> params = statementParams.first();
        String lu = params.string(CommandDefinition.SHOW_DELTA.LU_NAME);
        String iid = params.string(CommandDefinition.SHOW_DELTA.IID);
        // Both the LU name and the instance id are required; either being null or empty rejects
        // the request before any lookup.
        if (Util.isEmpty(lu) || Util.isEmpty(iid)) {
            throw new IllegalStateException(String.format("Can't fetch delta with the given params. lu '%s', iid '%s'", lu, iid));
        }
        LUType luType = Fabric.getTypeByName(lu);
        if (!luType.getProactiveIndicator()) {
            throw new IllegalStateException(String.format("Can't execute show_delta on a non proactive lu '%s'", lu));
        }
        //verify the current user got read permission on the requested lu
        PermissionVerifier.verifyUserPermissions(session, PermissionActions.READ, lu, null);
        // With the LOCAL option set, the owner check is skipped and only this node's partition is
        // read.
        if (IifProperties.getInstance().getDeltaStorage() == IifProperties.DeltaType.PARTITIONED && !session.scope().bool(Options.LOCAL.name())) {
            String owner = IidRangeAssignor.getInstance().getIidOwner(lu, iid);
            // The owner is compared by GUID with this node as seen at LOCAL_QUORUM consistency.
            if (!FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM).getGUID().equals(owner)) {
                NodeDistributionResult result = executeRemote(lu, iid, owner, session);
                List<Object[]> remoteList = result.getResultMessage().rows();
                // The remote rows are returned unchanged with this command's own columns and
                // types.
                return FabricResult.simple(columns, types, remoteList);
            }
        }
        List<Object[]> jsonList = new ArrayList<>();
        // Other delta storage types leave jsonList empty, so the command returns no rows.
        if(IifProperties.getInstance().getDeltaStorage() ==  IifProperties.DeltaType.PARTITIONED) {
            Stream<FinderQueueResult> deltaJson = null;
            try {
                deltaJson = PartitionedDeltaService.getInstance().readAllUpdates(lu, iid, false);
                jsonList = deltaJson.map(e -> new Object[]{iid, e.getUpdateTime(), e.getTriggeredMessage().toJson()}).collect(Collectors.toList());
            } finally {
                // Runs even when readAllUpdates throws before assigning, in which case deltaJson
                // is still null.
                Util.safeClose(deltaJson);
            }
        }
        return FabricResult.simple(columns, types, jsonList);
    }

    private static NodeDistributionResult executeRemote(String lu, String iid, String owner, FabricSession session) {
        // Single quotes inside the LU name or instance id are doubled so each fits in its quoted
        // literal. For example, LU "A'B" with instance "7" becomes SHOW_DELTA 'A''B'.'7'.
        String cmd = "SHOW_DELTA '" + lu.replace("'", "''") + "'.'" + iid.replace("'", "''") + "'";
        try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(true))) {
            // The call is given the owner GUID, and its result carries the rows that are returned.
            return distributor.executeOnceOnRandomNode(cmd, owner, Trace.EMPTY);
        }
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }
}
