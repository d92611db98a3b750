package com.jaltenor.cdbms.exceptions;

/**
 * This node is not, or no longer, a member of the cluster.
 */
public class FabricNodeOutOfClusterException extends CdbmsException {

    public FabricNodeOutOfClusterException(String message) {
        super(message);
    }
}
