/*
 * Built only through the nested Builder, which takes the session and LU type up front and the rest
 * through chained setters. Every field is fixed once built except the connection, which stays
 * settable.
 */
package com.jaltenor.cdbms.execution;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.fabric.session.Session;

import java.sql.Connection;

/**
 * The input of a sync execution: the instance to sync, the sync mode, the timeout and the user.
 */
public class SyncExecutionOptions extends ExecutionInput {

    private final String iid;
    private final SyncMode syncMode;
    private final Integer timeout;
    private final String username;
    /**
     * Not set by the builder, so it stays null until setConnection is called; it can be replaced
     * later.
     */
    private Connection connection;

    /**
     * Copies the builder's values as they are at build time; a value the caller never set is null
     * here.
     */
    private SyncExecutionOptions(Builder b) {
        super(b.session, b.luType);
        this.iid = b.iid;
        this.syncMode = b.syncMode;
        this.timeout = b.timeout;
        this.username = b.username;
    }

    public static Builder builder(Session session, LUType luType) {
        return new Builder(session, luType);
    }

    public String iid() {
        return iid;
    }

    public SyncMode syncMode() {
        return syncMode;
    }

    /** The sync timeout in seconds, or null for none. */
    public Integer getTimeout() {
        return timeout;
    }

    public String getUsername() {
        return username;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /** Builds {@link SyncExecutionOptions}. */
    public static class Builder {
        private final Session session;
        private final LUType luType;
        /**
         * Each of these may be left unset; build checks none of them, so an unset one reaches the
         * options as null.
         */
        private String iid;
        private SyncMode syncMode;
        private Integer timeout;
        private String username;

        /**
         * Reached only through SyncExecutionOptions.builder.
         */
        private Builder(Session session, LUType luType) {
            this.session = session;
            this.luType = luType;
        }

        public Builder iid(String iid) {
            this.iid = iid;
            return this;
        }

        public Builder syncMode(SyncMode syncMode) {
            this.syncMode = syncMode;
            return this;
        }

        public Builder setTimeout(Integer timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        /**
         * Each call makes a new options object from the current values, so one builder can make
         * several differing only in later setter calls.
         */
        public SyncExecutionOptions build() {
            return new SyncExecutionOptions(this);
        }
    }
}
