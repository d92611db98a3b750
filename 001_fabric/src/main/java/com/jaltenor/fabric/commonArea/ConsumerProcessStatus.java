package com.jaltenor.fabric.commonArea;

/**
 * State of the process that consumes a common table's update topic: its offset, how long it has
 * been at it, message count, sub-status, id and type.
 */
public class ConsumerProcessStatus {
    private final String id;
    private final Enum<?> type;
    private final long offset;
    private final long offsetDuration;
    private final int messageCount;
    private final String subStatus;

    public ConsumerProcessStatus(String id, Enum<?> type, long offset, long offsetDuration, int messageCount, String subStatus) {
        this.id = id;
        this.type = type;
        this.offset = offset;
        this.offsetDuration = offsetDuration;
        this.messageCount = messageCount;
        this.subStatus = subStatus;
    }

    public String getId() {
        return id;
    }

    public Enum<?> getType() {
        return type;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Milliseconds spent at the current offset.
     */
    public long getOffsetDuration() {
        return offsetDuration;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public String getSubStatus() {
        return subStatus;
    }
}
