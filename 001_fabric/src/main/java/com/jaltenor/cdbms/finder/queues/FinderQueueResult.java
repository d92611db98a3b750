package com.jaltenor.cdbms.finder.queues;

import com.jaltenor.mdbf.event.DataChangeMessage;

/**
 * One pending delta update read from the queue: its offset, when it was written, and the change message that
 * triggered it.
 */
public class FinderQueueResult {
    private final long kafkaOffset;
    private final long updateTime;
    private final DataChangeMessage triggeredMessage;

    public FinderQueueResult(long kafkaOffset, long updateTime, DataChangeMessage triggeredMessage) {
        this.kafkaOffset = kafkaOffset;
        this.updateTime = updateTime;
        this.triggeredMessage = triggeredMessage;
    }

    public long getKafkaOffset() {
        return kafkaOffset;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public DataChangeMessage getTriggeredMessage() {
        return triggeredMessage;
    }
}
