package com.jaltenor.cdbms.interfaces.pubsub;

/**
 * Where a consumer group stands on one partition: its committed offset and the partition's end.
 */
public class PartitionStatusImpl {

    private final int partition;
    private final long currOffset;
    private final long endOffset;

    public PartitionStatusImpl(int partition, long currOffset, long endOffset) {
        this.partition = partition;
        this.currOffset = currOffset;
        this.endOffset = endOffset;
    }

    public int getPartition() {
        return partition;
    }

    public long getCurrOffset() {
        return currOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }
}
