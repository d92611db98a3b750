package com.jaltenor.cdbms.cluster;

import java.util.Arrays;
import java.util.List;

/**
 * One node of the cluster as recorded in the node table: its id, data centre, addresses, logical
 * ids, status and last heartbeat.
 */
public class FabricNode {
    private final String guid;
    private final String dc;
    private final String effectiveIp;
    private final List<String> ips;
    private final List<String> logicalIds;
    private final FabricClusterAPI.NodeStatus status;
    private final long heartbeatTime;

    public FabricNode(String guid, String dc, String effectiveIp, List<String> ips, List<String> logicalIds,
                      FabricClusterAPI.NodeStatus status, long heartbeatTime) {
        this.guid = guid;
        this.dc = dc;
        this.effectiveIp = effectiveIp;
        this.ips = ips;
        this.logicalIds = logicalIds;
        this.status = status;
        this.heartbeatTime = heartbeatTime;
    }

    public String getGUID() {
        return guid;
    }

    public String getDc() {
        return dc;
    }

    public String getEffectiveIp() {
        return effectiveIp;
    }

    public List<String> getIps() {
        return ips;
    }

    public List<String> getLogicalIds() {
        return logicalIds;
    }

    public FabricClusterAPI.NodeStatus getStatus() {
        return status;
    }

    /**
     * The last heartbeat, in epoch milliseconds.
     */
    public long getHeartbeatTime() {
        return heartbeatTime;
    }

    /**
     * True when this entry is the local node.
     */
    public boolean isItMe() {
        return guid.equals(FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM).getGUID());
    }

    /**
     * True when this node meets the affinity (a node id, a data centre or a logical id list).
     */
    public boolean amIMeetAffinity(String affinity) {
        Affinity a = Affinity.from(affinity);
        return a.isEmpty() || Arrays.stream(a.toString().split(",")).anyMatch(this::matches);
    }

    /**
     * True when the entry names this node: its id, data centre, an address or a logical id,
     * ignoring case.
     */
    private boolean matches(String entry) {
        return entry.equalsIgnoreCase(guid) || entry.equalsIgnoreCase(dc) || entry.equalsIgnoreCase(effectiveIp)
                || ips.stream().anyMatch(entry::equalsIgnoreCase) || logicalIds.stream().anyMatch(entry::equalsIgnoreCase);
    }

    @Override
    public String toString() {
        return "FabricNode{guid=" + guid + ", dc=" + dc + ", effectiveIp=" + effectiveIp + ", status=" + status + "}";
    }
}
