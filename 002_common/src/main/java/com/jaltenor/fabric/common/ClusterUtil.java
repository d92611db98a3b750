/*
 * Holds a process-wide cluster id set by init and derives per-cluster keyspace names from it by
 * appending a lowercase suffix to a fixed base name. Until init succeeds, the suffix is empty, so
 * the keyspace getters return the bare base names.
 */
package com.jaltenor.fabric.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClusterUtil {
    private final static Pattern alfaNumericPattern = Pattern.compile("^[a-zA-Z0-9_]+$");
    private static String clusterId = "";
    private static String keyspaceSuffix = "";
    public static void init(String clusterID){
        clusterId = clusterID;
        // A valid id is one or more ASCII letters, digits or underscores; anything else throws.
        Matcher matcher = alfaNumericPattern.matcher(clusterId);
        if(!matcher.matches()){
            throw new RuntimeException(String.format("cluster id '%s' can't contain special characters",clusterID));
        }
        // For example, init("East_1") gives the suffix "_east_1", so getAuthKeyspace returns
        // "k2auth_east_1".
        keyspaceSuffix = Util.isEmpty(clusterID) ? "" : "_" + clusterId.toLowerCase();
    }

    public static String getClusterId() {
        return clusterId;
    }

    public static String getKeyspaceSuffix(){
        return keyspaceSuffix;
    }

    public static String getCdbmsKeyspace() {
        return "k2system" + keyspaceSuffix;
    }

    public static String getAuthKeyspace() {
        return "k2auth" + keyspaceSuffix;
    }

    public static String getBatchProcessKeyspace() {
        return "k2batchprocess" + keyspaceSuffix;
    }

    public static String getAuditKeyspace() {
        return "k2audit" + keyspaceSuffix;
    }

    @Deprecated
    public static String getMigrateKeyspace() {
        return "k2migrate" + keyspaceSuffix;
    }
}
