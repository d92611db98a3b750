package com.jaltenor.fabric.cdc;

import com.jaltenor.fabric.common.ClusterUtil;

/**
 * CDC naming helpers.
 */
public final class Util {
    private Util() {
    }

    /**
     * The cluster-qualified name of a CDC type or LU, used as topic and search schema name: the
     * name itself on a cluster without an id, else {@code <clusterId>_<name>}.
     */
    public static String encodeName(String name) {
        String clusterId = ClusterUtil.getClusterId();
        return com.jaltenor.fabric.common.Util.isEmpty(clusterId) ? name : clusterId + "_" + name;
    }
}
