package com.jaltenor.cdbms.finder;

import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.cdbms.exceptions.DeltaOwnerNotFoundException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Assigns the IID ranges (partitions) of partitioned delta to cluster nodes and tells which node owns an IID.
 * An IID falls in partition {@code floorMod(iid.hashCode(), partitions)} of its LU (one partition while the LU
 * has no assigned count); partition p is owned by the p-th ALIVE node in GUID order, modulo their number.
 */
public class IidRangeAssignor {
    private static volatile IidRangeAssignor instance;

    private final Map<String, Integer> partitions = new ConcurrentHashMap<>();

    private IidRangeAssignor() {
    }

    /**
     * Creates the assignor; a second call keeps the first one.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new IidRangeAssignor();
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * The assignor; throws IllegalStateException before it was initialized.
     */
    public static IidRangeAssignor getInstance() {
        IidRangeAssignor i = instance;
        if (i == null) {
            throw new IllegalStateException("IID range assignor is not initialized");
        }
        return i;
    }

    /**
     * The GUID of the node that owns the IID's range.
     */
    public String getIidOwner(String luName, String iid) throws DeltaOwnerNotFoundException {
        List<String> nodes = FabricClusterAPI.getNodes(null, Consistency.LOCAL_QUORUM, FabricClusterAPI.NodeStatus.ALIVE)
                .stream().map(FabricNode::getGUID).sorted().toList();
        if (nodes.isEmpty()) {
            throw new DeltaOwnerNotFoundException(String.format("No node owns the delta range of %s.%s", luName, iid));
        }
        return nodes.get(getPartition(luName, iid) % nodes.size());
    }

    /**
     * The partition of the LU the IID falls in.
     */
    public int getPartition(String luName, String iid) {
        return Math.floorMod(iid.hashCode(), partitions.getOrDefault(luName, 1));
    }

    /**
     * The number of partitions of the LU, or null when it has none.
     */
    public Integer getNumOfPartitions(String luName) {
        return partitions.get(luName);
    }

    /**
     * Assigns the LU that many partitions (at least 1).
     */
    public void setNumOfPartitions(String luName, int numOfPartitions) {
        partitions.put(luName, Math.max(1, numOfPartitions));
    }

    /**
     * Forgets the assignments; the node has no assignor until the next {@link #init()}.
     */
    public void close() {
        partitions.clear();
        synchronized (IidRangeAssignor.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
