package com.jaltenor.fabric.authentication;

import java.util.Arrays;
import java.util.List;

/**
 * The actions a role may be granted. Their stored form ({@link #toString()}) is the name inside
 * '%' signs, e.g. "%READ%", which keeps them apart from web-service names in the same
 * permissions table.
 */
public enum PermissionActions {
    ALL,
    ALL_WS,
    READ,
    WRITE,
    BATCH,
    BATCH_READ,
    DEPLOY,
    DEPLOY_ENVIRONMENTS,
    DROP_LUTYPE,
    DELETE_INSTANCE,
    ACTIVATE_KEY,
    ASSIGN_ROLE,
    REVOKE_ROLE,
    EDIT_ROLE,
    ASSIGN_SECURITY_PROFILE,
    REVOKE_SECURITY_PROFILE,
    SET_ENVIRONMENT,
    SET_GLOBAL_GLOBAL,
    SET_GLOBAL_ENVIRONMENT,
    SET_GLOBAL_CONFIG_OVERRIDES,
    SET_READ,
    LIST_SETTINGS,
    READ_CONFIG,
    BI_ADMIN,
    BROADWAY,
    LLM_INVOKE,
    DB_INTERFACE_PROXY,
    SYSTEM_DB_PROXY;

    /**
     * The names of all actions.
     */
    public static final List<String> actions = Arrays.stream(values()).map(Enum::name).toList();

    /**
     * True when the text names an action, in any case, with or without the surrounding '%'.
     */
    public static boolean contains(String action) {
        return fromString(action) != null;
    }

    /**
     * The action named by the text, in any case, with or without the surrounding '%'; null when
     * none.
     */
    public static PermissionActions fromString(String action) {
        if (action == null) return null;
        String name = action.startsWith("%") && action.endsWith("%") && action.length() > 1
                ? action.substring(1, action.length() - 1) : action;
        for (PermissionActions a : values()) {
            if (a.name().equalsIgnoreCase(name)) return a;
        }
        return null;
    }

    @Override
    public String toString() {
        return "%" + name() + "%";
    }
}
