package com.jaltenor.fabric.common.io.basic;

import java.util.Collection;

/**
 * The partitions of one topic as a consumer group sees them, one status object per partition.
 */
public class GroupTopicDescription {
    private final Collection<?> partitionStatuses;

    public GroupTopicDescription(Collection<?> partitionStatuses) {
        this.partitionStatuses = partitionStatuses;
    }

    public Collection<?> getAllPartitionStatuses() {
        return partitionStatuses;
    }
}
