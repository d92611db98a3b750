package com.jaltenor.cdbms.cluster;

import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Entry point to the cluster's node table: this node and the nodes that match an affinity and a
 * status.
 */
public class FabricClusterAPI {
    private static final Log log = Log.a(FabricClusterAPI.class);

    private static volatile String myId;

    private FabricClusterAPI() {
    }

    /**
     * The status of a node in the cluster's node table.
     */
    public enum NodeStatus {
        ALIVE,
        DEAD,
        OUT_OF_CLUSTER
    }

    /**
     * Settings of this node as it registers in the node table.
     */
    @Settings.section("cluster")
    public static class NodeConfig extends Settings {
        @Settings.description("The id of this node; empty for an id derived from the host name")
        public String NODE_ID = "";
        @Settings.description("The data centre of this node")
        public String DC = "DC1";
        @Settings.description("The address other nodes reach this node at; empty for the host's address")
        public String NODE_IP = "";
        @Settings.description("Comma-separated logical ids of this node, matched by affinities")
        public String LOGICAL_IDS = "";
        @Settings.description("The id of the cluster (letters, digits, '_'), the suffix of its keyspace names; empty for none")
        public String CLUSTER_ID = "";

        public NodeConfig() {
        }
    }

    private static String table() {
        return ClusterUtil.getCdbmsKeyspace() + ".nodes";
    }

    /**
     * Registers this node ALIVE in the node table with its id, data centre, address and logical
     * ids, replacing its earlier entry.
     */
    public static synchronized void registerThisNode() {
        NodeConfig config = Configurator.load(NodeConfig.class);
        String ip = Util.isEmpty(config.NODE_IP) ? localAddress() : config.NODE_IP.trim();
        String id = Util.isEmpty(config.NODE_ID) ? hostId() : config.NODE_ID.trim();
        List<String> logicalIds = Arrays.stream(config.LOGICAL_IDS.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
        InternalDb.instance.execute("INSERT OR REPLACE INTO " + table() + " (node_id, dc, effective_ip, ips, logical_ids, status, heartbeat_time) VALUES (?,?,?,?,?,?,?)",
                Arrays.asList(id, config.DC, ip, Json.get().toJson(List.of(ip)), Json.get().toJson(logicalIds), NodeStatus.ALIVE.name(), System.currentTimeMillis()));
        myId = id;
        log.info("Node {} registered ALIVE at {} in {}", id, ip, config.DC);
    }

    private static String localAddress() {
        return Util.safeExecution(() -> InetAddress.getLocalHost().getHostAddress()).orElse("127.0.0.1");
    }

    /**
     * An id that stays the same across restarts on one host.
     */
    private static String hostId() {
        String host = Util.safeExecution(() -> InetAddress.getLocalHost().getHostName()).orElse("localhost");
        return UUID.nameUUIDFromBytes(host.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * This node, as recorded in the node table.
     */
    public static FabricNode getMe(Consistency consistency) {
        String id = myId;
        if (id == null) {
            throw new IllegalStateException("This node is not registered in the cluster");
        }
        return InternalDb.instance.execute("SELECT * FROM " + table() + " WHERE node_id=?", List.of(id)).first()
                .map(FabricClusterAPI::node)
                .orElseThrow(() -> new IllegalStateException("This node is missing from the node table: " + id));
    }

    /**
     * The nodes that meet the affinity (null for all) and have the status (null for any).
     */
    public static List<FabricNode> getNodes(String affinity, Consistency consistency, NodeStatus status) {
        return InternalDb.instance.execute("SELECT * FROM " + table() + " ORDER BY node_id", List.of()).stream()
                .map(FabricClusterAPI::node)
                .filter(n -> status == null || n.getStatus() == status)
                .filter(n -> n.amIMeetAffinity(affinity))
                .toList();
    }

    private static FabricNode node(InternalDbResult.InternalDbRow row) {
        return new FabricNode(row.getString("node_id"), row.getString("dc"), row.getString("effective_ip"),
                list(row.getString("ips")), list(row.getString("logical_ids")),
                NodeStatus.valueOf(row.getString("status")), row.getLong("heartbeat_time", 0));
    }

    private static List<String> list(String json) {
        return Util.isEmpty(json) ? List.of() : List.of(Json.get().fromJson(json, String[].class));
    }
}
