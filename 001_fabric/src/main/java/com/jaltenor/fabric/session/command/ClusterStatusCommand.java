/*
 * Reports the cluster's nodes as text rows, combining the stored node status, read at a chosen
 * consistency, with a live responsiveness probe. A broadcast through NodesDistributor first
 * records, per node GUID, whether the node answered. Nodes are then read from FabricClusterAPI,
 * long-dead ones are dropped, and the rest are sorted by data center and turned into rows. Giving
 * a consistency switches to a detailed layout with an extra ips column, while the default layout
 * adds a computed note per node.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.NodeDistributionResult;
import com.jaltenor.cdbms.NodeDistributorParams;
import com.jaltenor.cdbms.NodesDistributionResult;
import com.jaltenor.cdbms.NodesDistributor;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.cdbms.delegate.AwsSessionDelegate;
import com.jaltenor.cdbms.exceptions.FabricNodeOutOfClusterException;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.common.FabricSessionException;

import java.lang.reflect.Type;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ClusterStatusCommand extends SimpleFabricCommand<CommandDefinition.CLUSTER_STATUS> {

  /**
   * Note text for nodes that did not answer the probe, used by both layouts.
   */
  private final String UNRESPONSIVE = "Unresponsive";

  @Override
  protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.CLUSTER_STATUS> statementParams) {
    Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    final boolean showDetails;
    String consistencyStr = statementParams.first().string(CommandDefinition.CLUSTER_STATUS.CONSISTENCY);
    // The QUORUM check runs before any node is contacted and ignores case, so "quorum" is rejected
    // as well.
    if(AwsSessionDelegate.SystemDb.awsKeyspace() && "QUORUM".equalsIgnoreCase(consistencyStr)) {
      throw new IllegalArgumentException("AWS-keyspaces does not support consistency - QUORUM");
    }

    // Maps a node GUID to whether it answered. A node missing from the probe result looks up as
    // null and gets no unresponsive note.
    HashMap<String, Boolean> responsiveMap = new HashMap<>();
    session.doNotCreateJobsForDistributeLocalDc();
    // try-with-resources closes the distributor before the node list is read.
    try (NodesDistributor distributor = new NodesDistributor(new NodeDistributorParams(true))) {
      long now = Time.now();
      // The probe command carries the current time, and only each node's responsiveness is read
      // back from the result.
      NodesDistributionResult result = distributor.execute("TIME CHECK=" + now, false);
      for (NodeDistributionResult r : result.getNodesResults()) {
        FabricNode node = r.getNode();
        responsiveMap.put(node.getGUID(), r.isNodeResponsive());
      }
    }

    // Any non-empty consistency turns on the detailed layout and is upper-cased so the enum lookup
    // matches; for example, local_quorum becomes LOCAL_QUORUM.
    if (StringUtils.isNotEmpty(consistencyStr)) {
      showDetails = true;
      consistencyStr = consistencyStr.toUpperCase();
    } else {
      showDetails = false;
    }

    try {
      // when not specifying consistency:
      // 1. Show statuses according to LOCAL_QUORUM
      // 2. Display only notes on dead nodes in last 48 hours or unresponsive nodes,

      Consistency consistency = (consistencyStr != null) ? Util.parseEnum(Consistency.class, consistencyStr) : Consistency.LOCAL_QUORUM;
      // Sorting by DC keeps nodes of the same data center together. Within a DC, rows keep the
      // order getNodes returned, because the stream sort is stable.
      List<Object[]> nodesList = FabricClusterAPI.getNodes(null, consistency,null).stream()
              .filter(this::filterOut)
              .sorted(Comparator.comparing(FabricNode::getDc))
              .map(fabricNode -> buildRow(fabricNode, showDetails, consistency, format, responsiveMap.get(fabricNode.getGUID())))
              .collect(Collectors.toList());

      // The type array is built from the column count, so both layouts stay aligned: 7 String
      // types in the detailed layout and 6 otherwise.
      String[] columns = columns(showDetails);
      // every column is text
      return FabricResult.simple(columns, Collections.nCopies(columns.length, String.class).toArray(new Type[0]), nodesList);
    } catch (FabricNodeOutOfClusterException e) {
      // When this node is out of the cluster, the command still returns normally, with one row
      // holding the exception message under an error column.
      return FabricResult.simple(new String[]{"error"}, new Type[]{String.class}, Collections.singletonList(new Object[]{e.getMessage()}));
    }
  }

  @Override
  protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.CLUSTER_STATUS> statement) {
    // All execution goes through boundExecute, and this path is rejected outright.
    throw new FabricSessionException("Invalid execution.");
  }

  /**
   * Row values must follow columns(detailed) position by position. In the detailed row the note
   * holds only the unresponsive marker, while the short row computes its note with addNote.
   */
  private Object[] buildRow(FabricNode node, boolean detailed, Consistency consistency, Format format, Boolean isResponsive) {
    String unresponsiveNote = "";
    if (isResponsive != null) {
      unresponsiveNote = isResponsive ? "" : UNRESPONSIVE;
    }

    return detailed ?
            new Object[]{
                    node.getGUID(),
                    node.getDc(),
                    node.getEffectiveIp(),
                    String.join(", ", node.getIps()),
                    String.join(", ", node.getLogicalIds()),
                    node.getStatus().name(),
                    unresponsiveNote
            } :
            new Object[]{
                    node.getGUID(),
                    node.getDc(),
                    node.getEffectiveIp(),
                    String.join(", ", node.getLogicalIds()),
                    node.getStatus().name(),
                    addNote(node, consistency, format, isResponsive)
            };
  }

  /**
   * Notes are chosen by priority: the local node first, then DEAD nodes with their last heartbeat
   * formatted, then unresponsive nodes. Example: a DEAD node that also failed the probe shows its
   * heartbeat time, not Unresponsive. getMe is queried again for every row.
   */
  private String addNote(FabricNode node, Consistency consistency, Format format, Boolean isResponsive) {
    if (node.getGUID().equals(FabricClusterAPI.getMe(consistency).getGUID())) {
      return "local node";
    } else if (node.getStatus() == FabricClusterAPI.NodeStatus.DEAD) {
      return "last_heartbeat_time = " + format.format(new Date(node.getHeartbeatTime()));
    } else if (isResponsive != null && !isResponsive) {
      return UNRESPONSIVE;
    } else return "";
  }

  private String[] columns(boolean detailed) {
    return detailed ?
            new String[]{"node_id", "dc", "effective_ip", "ips", "logical_ids", "status", "notes"} :
            new String[]{"node_id", "dc", "effective_ip", "logical_ids", "status", "notes"};
  }

  /**
   * Keeps every node that is not DEAD, plus DEAD nodes whose last heartbeat is at most 172,800,000
   * ms old (48 × 3,600,000). A node dead for 49 hours is left out.
   */
  private boolean filterOut(FabricNode fabricNode) {
    return fabricNode.getStatus() != FabricClusterAPI.NodeStatus.DEAD ||
            System.currentTimeMillis() - fabricNode.getHeartbeatTime() <= 172_800_000L; // 48H
  }
}
