package com.jaltenor.antlr4;

import com.jaltenor.fabric.authentication.PermissionActions;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The kinds of SQLite statement the session runs itself, with whether each writes and the
 * permissions it needs.
 */
public enum SQLiteType {
    SELECT_STMT(false, EnumSet.of(PermissionActions.READ)),
    INSERT_STMT(true, EnumSet.of(PermissionActions.WRITE)),
    UPDATE_STMT(true, EnumSet.of(PermissionActions.WRITE)),
    UPDATE_STMT_LIMITED(true, EnumSet.of(PermissionActions.WRITE)),
    DELETE_STMT(true, EnumSet.of(PermissionActions.WRITE)),
    DELETE_STMT_LIMITED(true, EnumSet.of(PermissionActions.WRITE)),
    BEGIN_STMT(false, EnumSet.noneOf(PermissionActions.class)),
    COMMIT_STMT(false, EnumSet.noneOf(PermissionActions.class)),
    ROLLBACK_STMT(false, EnumSet.noneOf(PermissionActions.class));

    private final boolean write;
    private final Set<PermissionActions> requiredPermissions;

    SQLiteType(boolean write, Set<PermissionActions> requiredPermissions) {
        this.write = write;
        this.requiredPermissions = Collections.unmodifiableSet(requiredPermissions);
    }

    /**
     * True when the session runs this kind through SQLite; every kind listed here is.
     */
    public boolean isSupported() {
        return true;
    }

    /**
     * True for statements that change data.
     */
    public boolean isWrite() {
        return write;
    }

    public Set<PermissionActions> requiredPermissions() {
        return requiredPermissions;
    }
}
