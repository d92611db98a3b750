/*
 * Holds one process-wide instance that owns the FabricDB engine, the auditing sink, the session
 * config and an affinity test, and exposes them through static methods. initialize must run before
 * the accessors that go through instance(), which throws until then; clean closes the engine and
 * clears the instance so initialize can run again. Building the instance installs the LU type
 * lookups on LUType and then registers every given schema except k2_ws: it is merged with
 * generated system tables, applied to the engine with a cache location and mirrored into
 * SchemaMetadata. connect opens a new engine connection for each FabricSession it creates.
 */
package com.jaltenor.fabric.session;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.auditing.Auditing;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.cdc.CdcUpdater;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.fabricdb.FabricDBConfig;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.fabricdb.IFabricDB;
import com.jaltenor.fabric.fabricdb.cache.CacheLocationType;
import com.jaltenor.fabric.fabricdb.metadata.Column;
import com.jaltenor.fabric.fabricdb.metadata.Delta;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.fabricdb.metadata.Table;
import com.jaltenor.fabric.fabricdb.metadata.Type;
import com.jaltenor.fabric.fabricdb.one.FabricDbOne;
import com.jaltenor.fabric.session.common.FabricSessionException;
import com.jaltenor.fabric.session.sql.SchemaMetadata;
import com.jaltenor.fabric.session.sql.Transaction;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class Fabric {
    private static final Log log = Log.a(Fabric.class);
    public static final String K_2_TRANSACTIONS_INFO = "_k2_transactions_info";
    /**
     * Names of system tables built by systemTablesSchema: the queue and recent tables are added
     * only when Utils.isFdbOne is false, the read-position table only for common schemas on that
     * path, and the log table only when Utils.isFdbOne is true.
     */
    public static final String K_2_IIDF_QUEUE = "_k2_mdf_queue";
    public static final String K_2_IIDF_RECENT = "_k2_mdf_recent";
    public static final String K_2_COMMON_READ_POS = "_k2_read_pos";
    public static final String K_2_MDBF_LOG = "_k2_mdbf_log";

    /**
     * Assigned only by initialize and cleared only by clean.
     */
    private static Fabric _instance;
    private final IFabricDB fabricDB;
    private final Auditing audit;
    private final FabricSessionConfig config;
    private final Predicate<String> amIMeetAffinity;
    /**
     * Static rather than per instance, so it can be set before initialize and keeps its value
     * across clean.
     */
    private static String projectName = "";

    /**
     * The lookups are installed on LUType before loadMetadata runs, because loadMetadata resolves
     * each schema's LU type through LUType.getLuTypeByName().
     */
    private Fabric(IFabricDB fabricDB, Auditing audit, List<Schema> schemas, Predicate<String> amIMeetAffinity,
                   FabricSessionConfig config, Function<String, LUType> getLuTypeByName, Supplier<Collection<String>> getLuTypeList) throws SQLException {
        this.fabricDB = fabricDB;
        this.audit = audit;
        this.config = config;
        this.amIMeetAffinity = amIMeetAffinity;
        LUType.setLuTypeByName(getLuTypeByName);
        LUType.setLuTypeList(getLuTypeList);
        loadMetadata(schemas);
    }

    /**
     * Guard used by every accessor that needs the engine, config or audit sink; calling one before
     * initialize fails here with a FabricSessionException.
     */
    private static Fabric instance() {
        if (_instance == null) {
            throw new FabricSessionException("fabric session was not initialized.");
        }
        return _instance;
    }

    public static boolean isFdbOne() {
        return _instance.fabricDB instanceof FabricDbOne;
    }

    /**
     * Example: with a FabricDbOne engine, "__k2_all" gives true and any other id gives false; with
     * any other engine every id gives false.
     */
    public static boolean isFdbOneAll(String lusId) {
        return isFdbOne() && "__k2_all".equals(lusId);
    }

    /**
     * The message names the engine configured in FabricDBConfig, not the class of the engine in
     * use.
     */
    public static void assertNotFdbOne() throws SQLException {
        if (isFdbOne()) {
            throw new SQLException("Operation not valid when using engine: " + Configurator.load(FabricDBConfig.class).FABRICDB_ENGINE);
        }
    }

    /**
     * Replaces the lookup used by getTypeByName, tryGetTypeByName and later loadMetadata calls;
     * schemas already registered are not reloaded.
     */
    public static void setLuTypeByName(Function<String, LUType> getLuTypeByName) {
        LUType.setLuTypeByName(getLuTypeByName);
    }

    /**
     * Synchronized, so two concurrent callers cannot both create an instance; a second call
     * throws. If the constructor throws, _instance stays null and initialize may be called again.
     */
    static synchronized void initialize(IFabricDB fabricDB, Auditing audit, List<Schema> schemas, Predicate<String> amIMeetAffinity,
                                        FabricSessionConfig config, Function<String, LUType> getLuTypeByName, Supplier<Collection<String>> getLuTypeList) throws SQLException {
        if (_instance != null) {
            throw new FabricSessionException("fabric session was already initialized.");
        }
        _instance = new Fabric(fabricDB, audit, schemas, amIMeetAffinity, config, getLuTypeByName, getLuTypeList);
    }

    /**
     * Does nothing when not initialized; the engine is closed before the field is cleared, so a
     * later initialize must supply a new engine.
     */
    static void clean() {
        if (_instance == null) return;
        _instance.fabricDB.close();
        _instance = null;
    }

    public static FabricDBConnection getFabricDbConnection() {
        return instance().fabricDB.connection();
    }

    private static Auditing audit() {
        return instance().audit;
    }

    /**
     * The connection is taken from the engine before the user is checked for null.
     */
    public static FabricSession connect(AuthenticatedUser user) {
        return new FabricSession(getFabricDbConnection(), Objects.requireNonNull(user));
    }

    /**
     * Each Transaction the session creates gets a CdcUpdater built by cdcFactory for that same
     * session.
     */
    public static FabricSession connect(AuthenticatedUser user, Function<FabricSession, CdcUpdater> cdcFactory) {
        return new FabricSession(getFabricDbConnection(), Objects.requireNonNull(user), s -> new Transaction(s, cdcFactory.apply(s)));
    }

    /**
     * One connection serves all schemas and is closed when the loop ends. A failure in one schema
     * is logged and the loop goes on with the next, so startup continues with that schema
     * unregistered.
     */
    private void loadMetadata(List<Schema> schemas) throws SQLException {
        try (FabricDBConnection connection = fabricDB.connection()) {
            schemas.forEach((s) -> {
                try {
                    var isSpecial = Utils.isSpecialSchema(s.name);
                    LUType lu = null;

                    // Special schemas skip the LU lookup, so they always get the Default cache
                    // location and no storage config.
                    if (!isSpecial) {
                        lu = LUType.getLuTypeByName().apply(s.name);
                    }
                    // Example: an LU whose cacheLocationType is null, or a schema with no LU, gets
                    // CacheLocationType.Default; otherwise the LU's own cache location is used.
                    _setSchema(connection, s, ((lu != null) && (lu.cacheLocationType != null)) ? lu.cacheLocationType : CacheLocationType.Default);

                    if (lu != null) {
                        _setStorage(s.name, lu.storage);
                    }
                } catch (Exception e) {
                    log.warn("Failed to set schema '%s'".formatted(s.name), e);
                }
            });
        }
    }

    public static FabricSessionConfig config() {
        return instance().config;
    }

    public static boolean amIMeetAffinity(String affinity) {
        return instance().amIMeetAffinity.test(affinity);
    }

    public static LUType getTypeByName(String name) {
        return LUType.getLuTypeByName().apply(name);
    }

    /**
     * Any exception from the lookup gives an empty result; a lookup that returns null makes
     * Optional.of throw, which is caught here too, so an unknown name also gives empty.
     */
    public static Optional<LUType> tryGetTypeByName(String name) {
        try {
            return Optional.of(LUType.getLuTypeByName().apply(name));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public static Optional<LUType> tryGetRefType() {
        return tryGetTypeByName("k2_ref");
    }

    public static Collection<String> luTypeList() {
        return LUType.getLuTypeList().get();
    }

    public static void setProjectName(String name) {
        projectName = name;
    }

    public static String getProjectName() {
        return Fabric.projectName;
    }

    /**
     * Returns Delta.EMPTY for null or k2_ws without touching the engine or SchemaMetadata.
     */
    private Delta _setSchema(FabricDBConnection connection, Schema schema, CacheLocationType type) {
        if (schema == null || "k2_ws".equals(schema.name())) {
            return Delta.EMPTY;
        }

        // The schema registered is the given one merged with its system tables, so the engine and
        // SchemaMetadata both see the _k2_ tables as part of it.
        schema = Schema.concat(schema.name, schema, systemTablesSchema(schema.name, schema.isCommon));

        var delta = fabricDB.setSchema(schema, type);

        String schName = schema.name;

        Arrays.stream(schema.tables).forEach(
                table -> {
                    // For reference schemas a column is recorded against the table name qualified
                    // by TableSchema.concat with the schema name; other schemas use the bare table
                    // name. The table itself is always added under its bare name.
                    String s = Utils.isReference(schName) ? TableSchema.concat(schName, table.name) : table.name;
                    Arrays.asList(table.columns).forEach(c -> SchemaMetadata.instance().addColumn(c.name, s));
                    SchemaMetadata.instance().add(table.name, schName);
                }
        );
        SchemaMetadata.instance().addSchema(schName, schema);

        // Runs after SchemaMetadata is updated and only acts when the engine reported a change.
        updateManagementTablesAfterMetaDataChange(connection, schema.name, delta);

        return delta;
    }

    private void _setStorage(String lud, String storage) {
        fabricDB.setStorageConfig(lud, storage);
    }

    /**
     * Matches "common" in any case: that schema stays in the engine and in SchemaMetadata, and
     * only its table entries are removed from SchemaMetadata; any other name is removed from both.
     */
    private void _removeSchema(String lud) {
        if (!lud.equalsIgnoreCase("common")) {
            fabricDB.removeSchema(lud);
            SchemaMetadata.instance().removeSchema(lud);
        } else {
            SchemaMetadata.instance().removeSchemaTables(lud);
        }

    }

    private void _dropSchema(String name) {
        fabricDB.drop(name);
        SchemaMetadata.instance().removeSchema(name);
    }

    public static Delta setSchema(FabricSession session, Schema ludSchema) {
        return instance()._setSchema(session.connection(), ludSchema, CacheLocationType.Default);
    }

    public static Delta setSchema(FabricSession session, Schema ludSchema, CacheLocationType type) {
        return instance()._setSchema(session.connection(), ludSchema, type);
    }

    public static void setStorage(String lud, String storage) {
        instance()._setStorage(lud, storage);
    }

    public static void removeSchema(String lud) {
        instance()._removeSchema(lud);
    }

    /**
     * Only the first schema of the LU type is used, so a type with an empty schema list fails
     * here. The schema and its storage are set first and then dropped, so the drop acts on a
     * schema already registered in the engine and SchemaMetadata.
     */
    public static void dropSchema(FabricSession session, LUType ludType) {

        Schema ludSchema = ludType.schemas().get(0); // TODO doesn't support selected schema

        setSchema(session, ludSchema, ludType.cacheLocationType);
        setStorage(ludSchema.name(), ludType.storage);

        instance()._dropSchema(ludSchema.name());
    }

    public static Schema systemTablesSchema(String ludName) {
        return systemTablesSchema(ludName, false);
    }

    /**
     * Three shapes result. With Utils.isFdbOne: _k2_main_info, _k2_objects_info and the log table,
     * with isCommonFabricDb passed through. Otherwise a common schema gets six tables, adding
     * _k2_delta_errors, the queue, recent and read-position tables, marked common; a non-common
     * schema gets the same minus the read-position table, five in all, marked not common.
     */
    public static Schema systemTablesSchema(String ludName, boolean isCommonFabricDb) {
        Table k2MainInfoTableSchema = new Table("_k2_main_info", new Column[]{
                new Column("lu_name", Type.TEXT, 0, true, true, null, null),
                new Column("version", Type.TEXT, 0, true, false, null, null),
                new Column("instance_id", Type.TEXT, 0, true, false, null, null),
                new Column("version_timestamp", Type.INTEGER, 0, false, false, null, null)
        });

        Table k2ObjectsInfoTableSchema = new Table("_k2_objects_info", new Column[]{
                new Column("table_name", Type.TEXT, 0, true, true, null, null),
                new Column("object_name", Type.TEXT, 0, true, true, null, null),
                new Column("type", Type.TEXT, 0, false, false, null, null),
                new Column("verified_time", Type.INTEGER, 0, false, false, 0, null),
                new Column("start_sync_time", Type.INTEGER, 0, false, false, 0, null),
                new Column("end_sync_time", Type.INTEGER, 0, true, false, 0, null),
                new Column("start_write_time", Type.INTEGER, 0, true, false, 0, null),
                new Column("last_write_time", Type.INTEGER, 0, true, false, 0, null),
                new Column("number_of_records", Type.INTEGER, 0, false, false, 0, null),
                new Column("time_to_populate_in_sec", Type.REAL, 0, true, false, 0, null),
                new Column("next_time_to_populate_object", Type.INTEGER, 0, true, false, 0, null),
                new Column("version", Type.INTEGER, 0, false, false, 0, null),
                new Column("sync_error", Type.TEXT, 0, false, false, null, null)
        });

        if (Utils.isFdbOne) {
            Table mdbfLog = new Table(K_2_MDBF_LOG, new Column[]{
                    new Column("timestamp", Type.INTEGER, 0, true, false, 0, null),
                    new Column("message", Type.TEXT, 0, true, false, null, null)
            });
            return new Schema(ludName, new Table[]{k2MainInfoTableSchema, k2ObjectsInfoTableSchema, mdbfLog}, isCommonFabricDb);
        }

        Table k2DeltaErrorsTableSchema = new Table("_k2_delta_errors", new Column[]{
                new Column("offset", Type.INTEGER, 0, true, true, 0, null),
                new Column("update_time", Type.INTEGER, 0, false, false, 0, null),
                new Column("content", Type.TEXT, 0, false, false, null, null)
        });

        Table _k2_mdf_queue = new Table(K_2_IIDF_QUEUE, new Column[]{
                new Column("curr", Type.INTEGER, 0, true, true, 0, null),
                new Column("pos", Type.TEXT, 0, true, true, 0, null),
                new Column("table_id", Type.TEXT, 0, true, true, 0, null),
                new Column("data_change", Type.TEXT, 0, true, false, null, null)
        });

        Table _k2_mdf_recent = new Table(K_2_IIDF_RECENT, new Column[]{
                new Column("iid", Type.TEXT, 0, true, true, null, null),
                new Column("sql", Type.TEXT, 0, true, false, null, null),
                new Column("val", Type.TEXT, 0, true, false, null, null),
                new Column("op", Type.INTEGER, 0, true, false, 0, null),
                new Column("curr", Type.INTEGER, 0, true, false, 0, null),
                new Column("op_curr", Type.INTEGER, 0, true, false, 0, null),
                new Column("handle", Type.INTEGER, 0, true, false, 0, null)
        });

        if (isCommonFabricDb) {
            Table commonActiveTransactionsTableSchema = new Table(K_2_COMMON_READ_POS, new Column[]{
                    new Column("table_name", Type.TEXT, 0, true, true, null, null),
                    new Column("position", Type.INTEGER, 0, true, false, 0, null),
                    new Column("update_time", Type.INTEGER, 0, false, false, 0, null)
            });

            return new Schema(ludName,
                    new Table[]{
                            k2MainInfoTableSchema,
                            k2ObjectsInfoTableSchema,
                            k2DeltaErrorsTableSchema,
                            _k2_mdf_queue,
                            _k2_mdf_recent,
                            commonActiveTransactionsTableSchema},
                    true);
        } else {
            return new Schema(ludName,
                    new Table[]{
                            k2MainInfoTableSchema,
                            k2ObjectsInfoTableSchema,
                            k2DeltaErrorsTableSchema,
                            _k2_mdf_queue,
                            _k2_mdf_recent
                    },
                    false);
        }
    }

    private static void updateManagementTablesAfterMetaDataChange(FabricDBConnection connection, String ludName, Delta delta) {
        if (delta.changed()) {
            FabricSessionException.wrap(() -> {  // TODO update schema changes to management tables
            });
        }
    }

    /**
     * Internal sessions are never audited. An exception from the audit sink is logged and not
     * rethrown, so the audited action's caller is unaffected.
     */
    public static void audit(String action, String username, String address, String protocol, String sessionId,
                             boolean isInternal, String result, String query, Map<String, String> params) {
        if (!isInternal) {
            try {
                audit().audit(action, username, address, protocol, sessionId, result, query, params);
            } catch (Exception e) {
                log.error("Failed to audit: action: {}, username: {}, address: {}, protocol: {}, sessionId: {}, result: {}, query: {}, params: {}",
                        action, username, address, protocol, sessionId, result, query, params);
            }
        }
    }
}
