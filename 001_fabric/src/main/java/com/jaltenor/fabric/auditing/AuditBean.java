/*
 * Holds one audit record as immutable fields that are filled in through the nested Builder. Each
 * setter stores one value and returns the same builder, so calls chain. build() passes the builder
 * to the private constructor, which copies every field across. Any field that was never set stays
 * null. The persistence class reads the bean through its getters and writes them as a row,
 * serializing params to JSON when it is not null.
 */
package com.jaltenor.fabric.auditing;

import java.util.Map;

/**
 * One audit record, built with {@link Builder}.
 */
public class AuditBean {
    private final String action;
    private final String username;
    private final String address;
    private final String protocol;
    private final String result;
    private final String sessionId;
    private final String query;
    private final Map<String, String> params;

    /**
     * Copies the builder's values at build time, so later setter calls on the same builder do not
     * change this bean. The params map is kept as the same reference, so later changes to that map
     * show through getParams().
     */
    private AuditBean(Builder b) {
        this.action = b.action;
        this.username = b.username;
        this.address = b.address;
        this.protocol = b.protocol;
        this.result = b.result;
        this.sessionId = b.sessionId;
        this.query = b.query;
        this.params = b.params;
    }

    public String getAction() {
        return action;
    }

    public String getUsername() {
        return username;
    }

    public String getAddress() {
        return address;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getResult() {
        return result;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getQuery() {
        return query;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        // Null fields print as "null". The order here puts sessionId before result, which is not
        // the order the fields are declared in.
        return "AuditBean{action=" + action + ", username=" + username + ", address=" + address
                + ", protocol=" + protocol + ", sessionId=" + sessionId + ", result=" + result + ", query=" + query
                + ", params=" + params + "}";
    }

    /**
     * Collects the fields of an audit record.
     */
    public static class Builder {
        /**
         * These start as null, so a record built with only setAction(...) has every other getter
         * returning null.
         */
        private String action;
        private String username;
        private String address;
        private String protocol;
        private String result;
        private String sessionId;
        private String query;
        private Map<String, String> params;

        public Builder() {
        }

        /**
         * Calling a setter again overwrites the earlier value: setAction("a").setAction("b")
         * builds a record whose action is "b".
         */
        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setProtocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder setResult(String result) {
            this.result = result;
            return this;
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new bean from the builder's current
         * values.
         */
        public AuditBean build() {
            return new AuditBean(this);
        }
    }
}
