package com.jaltenor.cdbms.session;

import java.util.Map;

/**
 * A deserialized session: its property groups (such as "scope" and "attached"), each a map of
 * names to values, and the JSON of the impersonated user, if any.
 */
public class SessionProperties {
    private final Map<String, Map<String, ?>> props;
    private final String userJson;

    public SessionProperties(Map<String, Map<String, ?>> props, String userJson) {
        this.props = props;
        this.userJson = userJson;
    }

    public Map<String, Map<String, ?>> getProps() {
        return props;
    }

    /**
     * The impersonated user's JSON, or null/empty when none.
     */
    public String getUserJson() {
        return userJson;
    }
}
