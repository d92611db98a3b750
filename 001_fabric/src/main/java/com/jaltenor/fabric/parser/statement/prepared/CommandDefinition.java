/*
 * Declares, for each Fabric command, which option keys it accepts, as one nested enum per command,
 * all grouped under a single marker interface. A Statement's commandDefinition() returns one of
 * these enum classes, and null for a statement that is not a Fabric command. Since every
 * definition is a distinct enum type, keys with the same name in different commands are different
 * constants. Nothing here holds state or runs logic: adding an option to a command means adding a
 * constant to that command's enum.
 */
package com.jaltenor.fabric.parser.statement.prepared;

/**
 * Marker of a Fabric command definition. Each command is a nested enum implementing this interface;
 * its constants are the parameter keys that the parser fills in a {@link StatementParamsFrame}, and
 * a constant's name is the option name as the user writes it (matched without case).
 */
public interface CommandDefinition {

    /**
     * Constant names may contain digits, as in MASTER_KEY_RELOAD_PHASE_1. Only case is ignored
     * when the option is matched, so the user writes the underscores and digits exactly as they
     * appear here.
     */
    enum ACTIVATE_KEY implements CommandDefinition {
        ARGS, GENERATORTYPE, MASTER_KEY_RELOAD_PHASE_1, MASTER_KEY_RELOAD_PHASE_2, NAME, STORETYPE
    }

    /**
     * ALTER_USER takes the same keys as CREATE_USER except IF_NOT_EXISTS, but the two sets of
     * constants cannot be swapped: ALTER_USER.USER never equals CREATE_USER.USER.
     */
    enum ALTER_USER implements CommandDefinition {
        PASSWORD, SUPERUSER, USER
    }

    enum ASSIGN_ROLE implements CommandDefinition {
        NAME, RESOURCE_NAME, RESOURCE_TYPE
    }

    enum ASSIGN_SECURITY_PROFILE implements CommandDefinition {
        NAME, ROLE_NAME
    }

    /**
     * With seventeen keys, BATCH is the largest definition here. Its AFFINITY is its own constant,
     * separate from BATCH_DETAILS.AFFINITY, PS.AFFINITY or START_JOB.AFFINITY, even though the
     * user types the same name for all of them.
     */
    enum BATCH implements CommandDefinition {
        LU_NAME, IG, PREPROCESSING_FUNCTION, IID_LIST, DB_INTERFACE, SQL, FABRIC_COMMAND, ASYNC, AFFINITY,
        JOB_AFFINITY, DC_NAME, ALLOW_MULTIPLE, ALLOW_MULTIPLY, MAX_NODES, MAX_WORKERS_PER_NODE,
        GENERATE_ENTITIES_FIRST, ESTIMATED_ENTITIES_COUNT
    }

    /**
     * BATCH_DETAILS has the same AFFINITY, LIMIT, STATUS and SORT_BY_PROCESS_TIME keys as
     * MIGRATE_DETAILS. A batch is chosen by BATCH_ID and ENTITIES, while a migration is chosen by
     * MIG_ID and INSTANCES.
     */
    enum BATCH_DETAILS implements CommandDefinition {
        BATCH_ID, LIMIT, STATUS, AFFINITY, ENTITIES, SORT_BY_PROCESS_TIME
    }

    enum BATCH_EDIT implements CommandDefinition {
        BATCH_ID, MAX_WORKERS_PER_NODE
    }

    enum BATCH_INFO implements CommandDefinition {
        BATCH_ID
    }

    enum BATCH_IN_PROCESS implements CommandDefinition {
        FILTER
    }

    /**
     * FROM_DATE and TO_DATE belong only to BATCH_LIST. BATCH_IN_PROCESS shares just FILTER with
     * it.
     */
    enum BATCH_LIST implements CommandDefinition {
        STATUS, FILTER, FROM_DATE, TO_DATE
    }

    enum BATCH_PAUSE implements CommandDefinition {
        BATCH_ID
    }

    enum BATCH_PROCESS_UNIT implements CommandDefinition {
        BATCH_ID, COMMAND, ENTITIES, LU_NAME
    }

    enum BATCH_RETRY implements CommandDefinition {
        ALLOW_CANCELLED, BATCH_ID
    }

    enum BATCH_SUMMARY implements CommandDefinition {
        BATCH_ID
    }

    enum BROADWAY implements CommandDefinition {
        LU_NAME, FLOW_NAME, NAME, VALUE
    }

    enum CANCEL implements CommandDefinition {
        ID
    }

    enum CDC_REPUBLISH_INSTANCE implements CommandDefinition {
        LU_NAME, INSTANCE_ID, TRUNCATE, TABLES, TYPES
    }

    enum CDC_REPUBLISH_SCHEMA implements CommandDefinition {
        DROP_TABLE, LU_NAME, TABLES, TYPES
    }

    enum CHECK_PERMISSION implements CommandDefinition {
        METHOD, USER
    }

    /**
     * An enum with no constants declares a command that takes no named options. Its Class object
     * is still returned by commandDefinition(), and that non-null value is what marks the
     * statement as a Fabric command and not SQL.
     */
    enum CLUSTER_ID implements CommandDefinition {
    }

    enum CLUSTER_STATUS implements CommandDefinition {
        CONSISTENCY
    }

    enum CQL implements CommandDefinition {
    }

    enum CREATE_ROLE implements CommandDefinition {
        DESCRIPTION, NAME
    }

    enum CREATE_TOKEN implements CommandDefinition {
        SECURED, TOKEN, USER
    }

    enum CREATE_USER implements CommandDefinition {
        IF_NOT_EXISTS, PASSWORD, SUPERUSER, USER
    }

    enum DEBUG implements CommandDefinition {
        TYPE, VALUES
    }

    enum DELETE_INSTANCE implements CommandDefinition {
        IID, LU_NAME, MDB_FINDER
    }

    enum DELETE_INSTANCES_IF_NOT_EXIST implements CommandDefinition {
        LU_NAME
    }

    /**
     * DEPLOY.VERSION is a key of DEPLOY and is unrelated to the VERSION command definition at the
     * end of this interface.
     */
    enum DEPLOY implements CommandDefinition {
        JAR, LU_NAME, NAME, NOSYNC, SOFT_DEPLOY, VALUE, VERSION, WS_METHODS, ZIP_FILE
    }

    enum DEPLOY_ENVIRONMENTS implements CommandDefinition {
        FILE_PATH, SAVE_ENCRYPTED_FILE
    }

    enum DESCRIBE implements CommandDefinition {
    }

    enum DROP implements CommandDefinition {
        NAME, TYPE
    }

    enum GET implements CommandDefinition {
        DC_NAME, IID, LU_NAME, PARALLEL, STOP_ON_ERROR
    }

    enum GETF implements CommandDefinition {
        ARGS, DC_NAME, FUNCTION, IID, LU_NAME, PARALLEL, STOP_ON_ERROR
    }

    /**
     * GRANT and REVOKE declare the same four keys in the same order. They are still separate
     * enums, so GRANT.SUBJECT never equals REVOKE.SUBJECT, and code handling both must name each
     * constant.
     */
    enum GRANT implements CommandDefinition {
        SUBJECT, PERMISSION, RESOURCES, DROP_ITEM
    }

    enum HELP implements CommandDefinition {
        ALL
    }

    enum JOB_STATUS implements CommandDefinition {
        DAYS_AGO, NAME, STATUS, TYPE, UID
    }

    enum KILL implements CommandDefinition {
        ID, NODE_ID
    }

    enum LIST implements CommandDefinition {
        PARAMS, TYPE
    }

    enum MDB_EXPORT implements CommandDefinition {
        EXCLUDED_TABLES, FK, IID, INCLUDED_TABLES, INTERFACE_NAME, LU, REMOTE_IID
    }

    enum MDB_IMPORT implements CommandDefinition {
        EXCLUDED_TABLES, IID, INTERFACE_NAME, LU, REMOTE_IID
    }

    enum MDB_SIZE implements CommandDefinition {
        IID, LU_NAME
    }

    enum MEMORY_USAGE implements CommandDefinition {
        GC
    }

    /**
     * MIGRATE_IN_PROCESS, MIGRATE_LIST and MIGRATE_SUMMARY below are empty, so MIGRATE,
     * MIGRATE_DETAILS and MIGRATE_RESUME are the only migrate definitions with keys. By contrast,
     * BATCH_IN_PROCESS accepts FILTER.
     */
    enum MIGRATE implements CommandDefinition {
        ASYNC, FUNCTION, LU_NAME
    }

    enum MIGRATE_DETAILS implements CommandDefinition {
        MIG_ID, AFFINITY, INSTANCES, SORT_BY_PROCESS_TIME, STATUS, LIMIT
    }

    enum MIGRATE_IN_PROCESS implements CommandDefinition {
    }

    enum MIGRATE_LIST implements CommandDefinition {
    }

    /**
     * ALLOW_CANCELLED is also declared by BATCH_RETRY. These are two distinct constants.
     */
    enum MIGRATE_RESUME implements CommandDefinition {
        ALLOW_CANCELLED
    }

    enum MIGRATE_SUMMARY implements CommandDefinition {
    }

    /** Generic name=value pair, readable from the frames of any definition. */
    enum NAME_VALUE implements CommandDefinition {
        NAME, VALUE
    }

    enum PARSER_STATUS implements CommandDefinition {
        DAYS_AGO, LU_NAME, PARSER_NAME, UID
    }

    enum PROFILER implements CommandDefinition {
        ACTION, DURATION, STOP, TYPE
    }

    /** Options of PS; EMPTY stands for "no option given". */
    enum PS implements CommandDefinition {
        /**
         * EMPTY is declared like every other constant, so it is listed by PS.values() together
         * with the real options.
         */
        TASK, PARENT, THREAD, TYPE, FIND, AFFINITY, EMPTY
    }

    enum REF_BACKUP implements CommandDefinition {
        SCHEMAS
    }

    enum REF_BACKUP_DELETE implements CommandDefinition {
        SCHEMAS
    }

    enum REF_BACKUP_DOWNLOAD implements CommandDefinition {
        DESTINATION, SCHEMAS
    }

    enum REF_CANCEL implements CommandDefinition {
        TABLE_NAME
    }

    enum REF_STATUS implements CommandDefinition {
        LU_NAME, SCOPE, TABLES
    }

    enum REF_SYNC implements CommandDefinition {
        FORCE, LU_NAME, TABLES
    }

    enum REF_SYNC_WAIT implements CommandDefinition {
        LU_NAME, TABLES
    }

    enum REKEY_ENCRYPTED implements CommandDefinition {
    }

    /**
     * LUT is also a key of SEARCH. Each enum declares its own constant under that name.
     */
    enum RELEASE implements CommandDefinition {
        LUT
    }

    enum RESTART_JOB implements CommandDefinition {
        NAME, TYPE, UID
    }

    enum RESTART_PARSER implements CommandDefinition {
        LU_NAME, PARSER_NAME, UID
    }

    enum RESUME_JOB implements CommandDefinition {
        NAME, TYPE, UID
    }

    enum REVOKE implements CommandDefinition {
        SUBJECT, PERMISSION, RESOURCES, DROP_ITEM
    }

    /**
     * REVOKE_ROLE names its keys RES, ROLE and TYPE, while ASSIGN_ROLE uses NAME, RESOURCE_NAME
     * and RESOURCE_TYPE. Code shared between the two cannot assume matching names.
     */
    enum REVOKE_ROLE implements CommandDefinition {
        RES, ROLE, TYPE
    }

    enum REVOKE_SECURITY_PROFILE implements CommandDefinition {
        NAME, ROLE_NAME
    }

    enum SEARCH implements CommandDefinition {
        AS_JSON, LUT, QUERY, TABLES
    }

    /**
     * SET adds keys such as DELIMITER, ENCODING, HEADER and LINE_TERMINATOR to NAME and VALUE. Its
     * NAME and VALUE are still separate constants from SET_GLOBAL.NAME, SET_GLOBAL.VALUE and
     * NAME_VALUE's pair.
     */
    enum SET implements CommandDefinition {
        APPEND, DELIMITER, ENCODING, FILE_NAME, FORCE_QUOTE, HEADER, LINE_TERMINATOR, LU, NAME, NULL_STR,
        QUOTA, VALUE
    }

    enum SET_GLOBAL implements CommandDefinition {
        NAME, VALUE
    }

    enum SHOW_DELTA implements CommandDefinition {
        IID, LU_NAME
    }

    enum START_JOB implements CommandDefinition {
        AFFINITY, ARGS, EXEC_INTERVAL, NAME, TYPE, UID
    }

    enum START_PARSER implements CommandDefinition {
        AFFINITY, ARGS, DC, LU_NAME, PARSER_NAME, UID
    }

    enum STOP_JOB implements CommandDefinition {
        NAME, TYPE, UID
    }

    enum STOP_PARSER implements CommandDefinition {
        LU_NAME, PARSER_NAME, UID
    }

    enum STREAM_SYNC implements CommandDefinition {
        ACTION, FILE_NAME, LU_NAME
    }

    enum SYNC_INSTANCE implements CommandDefinition {
        INSTANCE_ID, LU_NAME
    }

    /**
     * Like CLUSTER_ID, this definition accepts no named options.
     */
    enum TEST_CONNECTION implements CommandDefinition {
    }

    enum TIME implements CommandDefinition {
        CHECK
    }

    enum TRACE implements CommandDefinition {
        NAME, PARAM, SCOPE
    }

    enum UPDATE_JOB implements CommandDefinition {
        AFFINITY, ARGS, EXEC_INTERVAL, NAME, RESET_END_TIME, TYPE, UID
    }

    /**
     * PARAM is also declared by TRACE. Reading VERSION.PARAM never yields a value stored under
     * TRACE.PARAM.
     */
    enum VERSION implements CommandDefinition {
        PARAM
    }
}
