package com.jaltenor.antlr4;

import com.jaltenor.fabric.authentication.PermissionActions;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The kinds of SQLite statement, with whether the session runs each through SQLite, whether it
 * goes through the session transaction (data changes and transaction control) and the
 * permissions it needs.
 */
public enum SQLiteType {
    SELECT_STMT(true, false, EnumSet.of(PermissionActions.READ)),
    EXPLAIN_STMT(true, false, EnumSet.of(PermissionActions.READ)),
    PRAGMA_STMT(true, false, EnumSet.of(PermissionActions.READ)),
    INSERT_STMT(true, true, EnumSet.of(PermissionActions.WRITE)),
    UPDATE_STMT(true, true, EnumSet.of(PermissionActions.WRITE)),
    UPDATE_STMT_LIMITED(true, true, EnumSet.of(PermissionActions.WRITE)),
    DELETE_STMT(true, true, EnumSet.of(PermissionActions.WRITE)),
    DELETE_STMT_LIMITED(true, true, EnumSet.of(PermissionActions.WRITE)),
    BEGIN_STMT(true, true, EnumSet.noneOf(PermissionActions.class)),
    COMMIT_STMT(true, true, EnumSet.noneOf(PermissionActions.class)),
    ROLLBACK_STMT(true, true, EnumSet.noneOf(PermissionActions.class)),
    CREATE_TABLE_STMT(true, false, EnumSet.of(PermissionActions.WRITE)),
    CREATE_VIRTUAL_TABLE_STMT(true, false, EnumSet.of(PermissionActions.WRITE)),
    CREATE_INDEX_STMT(true, false, EnumSet.of(PermissionActions.WRITE)),
    CREATE_VIEW_STMT(true, false, EnumSet.of(PermissionActions.WRITE)),
    CREATE_TRIGGER_STMT(true, false, EnumSet.of(PermissionActions.WRITE)),
    DROP_STMT(true, false, EnumSet.of(PermissionActions.WRITE)),
    ALTER_TABLE_STMT(true, false, EnumSet.of(PermissionActions.WRITE)),
    ANALYZE_STMT(true, false, EnumSet.of(PermissionActions.WRITE)),
    REINDEX_STMT(true, false, EnumSet.of(PermissionActions.WRITE)),
    VACUUM_STMT(true, false, EnumSet.of(PermissionActions.WRITE)),
    // The session owns the attached schemas and the transaction, so these are not run through
    // SQLite; their text goes to the Fabric command parser.
    ATTACH_STMT(false, false, EnumSet.of(PermissionActions.ALL)),
    DETACH_STMT(false, false, EnumSet.of(PermissionActions.ALL)),
    SAVEPOINT_STMT(false, false, EnumSet.of(PermissionActions.ALL));

    private final boolean supported;
    private final boolean write;
    private final Set<PermissionActions> requiredPermissions;

    SQLiteType(boolean supported, boolean write, Set<PermissionActions> requiredPermissions) {
        this.supported = supported;
        this.write = write;
        this.requiredPermissions = Collections.unmodifiableSet(requiredPermissions);
    }

    /**
     * True when the session runs this kind through SQLite; otherwise the text is taken as a
     * Fabric command.
     */
    public boolean isSupported() {
        return supported;
    }

    /**
     * True for the kinds the session transaction executes: data changes and begin, commit and
     * rollback. Other kinds run straight on the session's connection.
     */
    public boolean isWrite() {
        return write;
    }

    public Set<PermissionActions> requiredPermissions() {
        return requiredPermissions;
    }
}
