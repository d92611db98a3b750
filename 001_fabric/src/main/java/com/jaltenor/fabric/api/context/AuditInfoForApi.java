/*
 * Holds a call's execution id and internal-session flag, which are set through the nested builder
 * and then read back by getters. The setters return the builder so calls chain, and build copies
 * the current values into a new immutable instance, so one builder can yield several instances.
 * Fields never set stay null and false.
 */
package com.jaltenor.fabric.api.context;

/**
 * Session details written with the audit entry of a web API call.
 */
public class AuditInfoForApi {
    private final String executionId;
    private final boolean internalSession;

    /**
     * Private, so instances come only from Builder.build.
     */
    private AuditInfoForApi(String executionId, boolean internalSession) {
        this.executionId = executionId;
        this.internalSession = internalSession;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getExecutionId() {
        return executionId;
    }

    public boolean isInternalSession() {
        return internalSession;
    }

    /**
     * Builds an {@link AuditInfoForApi}.
     */
    public static class Builder {
        private String executionId;
        private boolean internalSession;

        public Builder setExecutionId(String executionId) {
            this.executionId = executionId;
            return this;
        }

        public Builder setIsInternalSession(boolean internalSession) {
            this.internalSession = internalSession;
            return this;
        }

        public AuditInfoForApi build() {
            return new AuditInfoForApi(executionId, internalSession);
        }
    }
}
