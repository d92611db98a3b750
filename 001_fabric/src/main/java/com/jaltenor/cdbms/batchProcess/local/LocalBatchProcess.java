package com.jaltenor.cdbms.batchProcess.local;

/**
 * A batch execution known to this node: its batch id and the fabric command run per entity.
 */
public class LocalBatchProcess {
    private final String batchProcessId;
    private final String fabricCommand;

    public LocalBatchProcess(String batchProcessId, String fabricCommand) {
        this.batchProcessId = batchProcessId;
        this.fabricCommand = fabricCommand;
    }

    public String getBatchProcessId() {
        return batchProcessId;
    }

    public String getFabricCommand() {
        return fabricCommand;
    }
}
