package com.jaltenor.cdbms.shared.logging;

/**
 * Identifies the kind of a {@link LogEntry}; each id has the message used when the entry was
 * given none.
 */
public enum MsgId {
    APPLICATION_INFO("Application information"),
    APPLICATION_ERROR("Application error"),
    ENTITY_REJECTED("The instance was rejected"),
    RECORD_REJECTED("The record was rejected"),
    INSTANCE_MISSING("The instance was not found in the source");

    private final String defaultMessage;

    MsgId(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    public String defaultMessage() {
        return defaultMessage;
    }
}
