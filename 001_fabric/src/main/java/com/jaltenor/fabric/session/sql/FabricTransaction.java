/*
 * Runs SQL against a Fabric session: it sends transaction-control and write statements to subclass
 * handlers, and prepares reads after rewriting table names to security-profile views. Writes to
 * common-area tables go through per-table CommonTableTransaction objects that live for the
 * session's transaction and are committed together. For auto-MDB-scope reads, it works out which
 * logical-unit schemas the query needs from its WHERE clause or FROM tables, attaches them only
 * while the statement is prepared, and detaches them afterwards. The EMPTY_SCHEMA option attaches
 * every deployed, not yet attached schema under a generated empty-schema iid. Values bound to
 * DATE, TIME and TIMESTAMP parameters are converted to the matching java.sql types before they
 * reach the driver.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.antlr4.ReplacementToken;
import com.jaltenor.antlr4.Rewriter;
import com.jaltenor.antlr4.SQLiteStatement;
import com.jaltenor.antlr4.SQLiteType;
import com.jaltenor.antlr4.TableToken;
import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.securityProfiles.LuSecurityProfiles;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.cdbms.sync.SyncItem;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.commonArea.CommonTableTransaction;
import com.jaltenor.fabric.commonArea.CommonTablesAPI;
import com.jaltenor.fabric.commonArea.LocalCommonAreaTransactions;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.Session;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.jaltenor.fabric.common.ParamConvertor.toDate;
import static com.jaltenor.fabric.common.Util.isEmpty;
import static com.jaltenor.fabric.common.Util.rte;
import static com.jaltenor.fabric.common.Util.safeExecution;
import static java.lang.String.format;
import static java.util.Collections.unmodifiableMap;

/**
 * Base for the session transaction types; create picks the concrete subclass from
 * Fabric.isFdbOne(), and the abstract begin/commit/rollback/write/getWritePreparedStatement
 * methods are where the subclasses differ.
 */
public abstract class FabricTransaction implements AutoCloseable {

    protected FabricSession session;
    /**
     * Case-insensitive pattern for a whole-table delete: "delete from", an optional quoted or
     * unquoted schema with a dot, the table, and then only spaces or semicolons. Any WHERE clause
     * makes it fail to match. For example, with schema common and table T1, "DELETE FROM
     * common.T1;" matches.
     */
    private static final String IS_SNAPSHOT_QUERY_REGEX = "(?i) *delete +from +(\"?%s\"?\\.)? *\"?%s\"?[ ;]*";

    /**
     * Prefix that marks an iid as generated for an empty schema attachment; isEmptySchemaIid tests
     * for it.
     */
    private static final String EMPTY_SCHEMA_IID_PREFIX = "k2_empty_schema-";
    /**
     * Open common-table transactions keyed by lower-cased table name or sync-item iid;
     * commitCommon empties it.
     */
    Map<String, CommonTableTransaction> activeCommonTransaction = new HashMap<>();
    /**
     * Maps schema to iid through addFailedIid; a second put for the same schema replaces the first
     * iid.
     */
    protected final Map<String, String> failedIids;

    /**
     * Maps upper-cased table name or iid to the common-area transaction id registered in
     * LocalCommonAreaTransactions, so those ids can be removed later.
     */
    private final Map<String, String> commonAreaTransactions = new HashMap<>();
    AtomicInteger tranCounter;
    /**
     * Starts true, so writes count as outside a transaction until setAutoCommit(false) is called.
     */
    AtomicBoolean autoCommit;

    FabricTransaction(FabricSession session) {
        this.session = session;
        this.tranCounter = new AtomicInteger(0);
        this.autoCommit = new AtomicBoolean(true);
        this.failedIids = new HashMap<>();
    }

    public static FabricTransaction create(FabricSession session) {
        return Fabric.isFdbOne() ? new FabricDbOneTransaction(session) : new Transaction(session);
    }

    abstract PreparedStatement getWritePreparedStatement(SQLiteStatement parserStmt) throws SQLException;

    abstract int begin() throws SQLException;

    abstract int commit(SQLiteStatement parserStmt) throws SQLException;

    abstract int rollback(SQLiteStatement parserStmt) throws SQLException;

    abstract int write(SQLiteStatement parserStmt) throws SQLException;

    /**
     * Reads the COMMON_LOCAL_TRX scope option; when it is set, new common-table transactions begin
     * in local mode and assertCommonLocal rejects non-reference schemas.
     */
    protected boolean isCommonLocal() {
        return session.scope().bool(Options.COMMON_LOCAL_TRX.toString());
    }

    public Set<String> lusInTrx() {
        return Collections.emptySet();
    }

    public Set<String> commonTablesInTrx() {
        return activeCommonTransaction.keySet();
    }

    public boolean getAutoCommit() {
        return autoCommit.get();
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit.set(autoCommit);
    }

    /**
     * Returns false only when INSTANCE_TTL is set and converts to 0. A missing option or any other
     * value returns true, so "0" disables saving while "" or "60" keeps it.
     */
    protected boolean doSave() {

        String ttlStr = session.scope().string(Options.INSTANCE_TTL.toString());
        if (!isEmpty(ttlStr) && ParamConvertor.toInteger(ttlStr) == 0) {
            return false;
        }

        return true;
    }

    /**
     * For every attached schema that is not a reference schema and that the connection currently
     * holds exclusively, turns exclusive mode off. Each release goes through safeExecution.
     */
    protected void setReadOnly(FabricDBConnection fdbc) {
        session.attached().keySet().stream()
            .filter(lu -> !Utils.isReference(lu))
            .filter(fdbc::isExclusive)
            .forEach(lu -> safeExecution(() -> fdbc.exclusive(lu, false)));
    }

    /**
     * Only the transaction-control and data-modifying statement types are accepted. Selects and
     * all other types throw UnsupportedOperationException.
     */
    public int execute(SQLiteStatement parserStmt) throws SQLException {
        switch (parserStmt.getType()) {
            case BEGIN_STMT:
                return begin();
            case COMMIT_STMT:
                return commit(parserStmt);
            case ROLLBACK_STMT:
                return rollback(parserStmt);
            case INSERT_STMT:
            case DELETE_STMT:
            case DELETE_STMT_LIMITED:
            case UPDATE_STMT:
            case UPDATE_STMT_LIMITED:
                return write(parserStmt);
            default:
                throw new UnsupportedOperationException(format("'%s' is not a fabric system of records command", parserStmt.getType()));
        }
    }

    /**
     * The iid is ignored. Attachment is exclusive exactly when auto-commit is off, which means
     * inside an explicit transaction.
     */
    public boolean exclusiveAttach(String iid) {
        return !getAutoCommit();
    }

    /**
     * The candidates are the reference type's schemas (when Fabric has one), the attached schemas,
     * and always "common". Only candidates that the metadata lists for the upper-cased table name
     * are kept, and exactly one must remain. For example, if the metadata lists {CRM} for CUSTOMER
     * and CRM and BILLING are attached, the result is CRM. If it listed both CRM and common, an
     * ambiguity exception would be thrown. An empty table name returns null.
     */
    String schemaFromTable(String table, String[] attachedSchemas) throws SQLException {
        if (isEmpty(table)) return null;
        Set<String> tableSchemas = SchemaMetadata.instance().tableSchemas(table.toUpperCase());
        if (isEmpty(tableSchemas)) {
            throw new SQLException(format("table '%s' is not appearing at any of the attached schemas", table));
        }
        Optional<LUType> luRef = Fabric.tryGetRefType();
        Stream<String> s = luRef.isPresent() ?
                Stream.concat(luRef.get().refSchemas.stream(), Arrays.stream(attachedSchemas)) :
                Arrays.stream(attachedSchemas);
        Set<String> schemasWithTable = Stream.concat(s, Stream.of("common"))
                .filter(tableSchemas::contains)
                .collect(Collectors.toSet());
        if (schemasWithTable.isEmpty()) {
            throw new SQLException(format("table '%s' is not appearing at any of the attached schemas", table));
        }
        if (schemasWithTable.size() > 1) {
            throw new SQLException(format("table '%s' is appearing in more then one of the attached schemas {%s}", table, schemasWithTable));
        }
        return schemasWithTable.iterator().next();
    }

    /**
     * True only for an unfiltered DELETE of this statement's own schema and table, which is how a
     * statement is recognised as a full snapshot replacement.
     */
    boolean isSnapshot(SQLiteStatement parserStmt){
        return parserStmt.getType().equals(SQLiteType.DELETE_STMT) && parserStmt.getQuery().matches(format(IS_SNAPSHOT_QUERY_REGEX, parserStmt.getSchema(), parserStmt.getTable()));
    }

    /**
     * Passes the transaction lookup and the INSERT transaction-mode check as callbacks instead of
     * running them now, so neither happens until the wrapper invokes them.
     */
    CommonTablePreparedStatement commonTablePrepareStatement(SQLiteStatement sqLiteStatement, boolean isSnapshot, PreparedStatement originPreparedStatement, String tableName) {
        return new CommonTablePreparedStatement(sqLiteStatement,
                () -> commonTableTransaction(tableName, isSnapshot),
                originPreparedStatement,
                () -> this.assertTranMode(SQLiteType.INSERT_STMT));

    }

    /**
     * Tables whose names end in _k2_objects_info or _k2_main_info are keyed by the current sync
     * item's iid rather than by the table name, and this is allowed only while a common-area item
     * is syncing. A one-element array holds the key because the lambda below needs an effectively
     * final variable.
     */
    CommonTableTransaction commonTableTransaction(String tableName, boolean isSnapshotQuery) {
        String[] t = new String[]{tableName};
        if (StringUtils.endsWithIgnoreCase(tableName, "_k2_objects_info") || StringUtils.endsWithIgnoreCase(tableName, "_k2_main_info")) {
            SyncItem s = session.currentSyncItem();
            if (!s.isCommonArea()) {
                throw new IllegalStateException(format("Can't update non common area table %s", tableName));
            }

            t[0] = s.getIid();
        }

        // The first use of a key in this transaction begins a CommonTablesAPI transaction and
        // records its id. Later calls reuse that transaction.
        CommonTableTransaction trx = activeCommonTransaction.computeIfAbsent(t[0].toLowerCase(), c -> {
            CommonTableTransaction newTrx = CommonTablesAPI.beginTransaction(t[0], isCommonLocal());
            addCommonTableTransaction(t[0], newTrx.getTransactionId());
            return newTrx;
        });

        // A snapshot delete converts the transaction even when it was opened earlier by ordinary
        // writes.
        if (isSnapshotQuery) {
            trx.convertToSnapshot();
        }

        return trx;
    }

    /**
     * Registering a new id for a table first removes the id it replaces from
     * LocalCommonAreaTransactions, so at most one id per upper-cased name stays registered through
     * this map.
     */
    private void addCommonTableTransaction(String tableName, String trxId) {
        tableName = tableName.toUpperCase();
        String prevTrx = commonAreaTransactions.remove(tableName);

        if (prevTrx != null) {
            LocalCommonAreaTransactions.remove(prevTrx);
        }

        commonAreaTransactions.put(tableName, trxId);
    }

    /**
     * Commits and then closes each open common-table transaction, each through rte, and the
     * predicate returns true so every processed entry is dropped from the map.
     */
    void commitCommon() {
        activeCommonTransaction.values().removeIf(conn -> {
            rte(conn::commit);
            rte(conn::close);
            return true;
        });
    }

    /**
     * In local common mode, only a null schema or a reference schema passes this check.
     */
    protected void assertCommonLocal(String schema) {
        if (isCommonLocal() &&
                schema != null &&
                !Utils.isReference(schema)) {
            throw new IllegalArgumentException("Invalid schema in local common transaction");
        }
    }

    /**
     * Resolution order is the explicit schema, then the only attached schema, then the single
     * attached schema the metadata lists for the table. If the metadata gives none or several, an exception
     * is thrown.
     */
    private String tryFindSchemaForSecurityProfile(String schema,
                                         String table) {

        // The order matters: an explicit schema on the table token always wins, even when several
        // schemas are attached.
        if (!Util.isEmpty(schema)) { //The schema is given explicitly
            return schema;
        }

        //Prefer attached schema
        if (session.attached().size() == 1) { //Only one schema is attached, so it is the one
            return session.attached().keySet().iterator().next();
        }

        // Ambiguity is checked only among attached schemas, so a table that is also deployed in an
        // unattached LU still resolves.
        Set<String> schemes = SchemaMetadata.instance().tableSchemas(table);
        schemes.retainAll(session.attached().keySet());

        if (schemes.size() > 1) {
            throw new IllegalArgumentException(format("Multiply schemas found for table %s", table));
        }

        if (schemes.size() == 0) {
            throw new IllegalArgumentException(format("No schema found for table %s", table));
        }

        return schemes.iterator().next();
    }


    /**
     * Returns the query unchanged in three cases: the statement has no table tokens, the user's
     * roles map to no security profiles, or none of the attached LUs define any profiles.
     * Otherwise each table token is resolved to its schema, and the LU's profiles for that table
     * are walked in order. The first profile that the user also holds replaces the token with that
     * profile's view. For example, if ORDERS has profiles [p1, p2] and the user holds only p2,
     * ORDERS is rewritten to getViewName("p2", "ORDERS"). Tables with no matching profile are left
     * as they are.
     */
    String securityProfileRewrite(SQLiteStatement statement) {
        if (isEmpty(statement.getTablesTokens())) {
            return statement.getQuery();
        }

        final Set<String> userSecurityProfiles = SecurityDao.getSecurityProfilesForRoles(this.session.getUser().roles());
        if (isEmpty(userSecurityProfiles)) {
            return statement.getQuery();
        }

        int luSecProfilesCount = 0;
        // Only attached schemas that Fabric resolves to an LU type are recorded. A table whose
        // schema is missing here fails below.
        Map<String, LuSecurityProfiles> luSec = new HashMap<>(this.session.attached().size());
        for (String luName : this.session.attached().keySet()) {
            Optional<LUType> luType = Fabric.tryGetTypeByName(luName);
            if (luType.isPresent()) {
                LuSecurityProfiles s = luType.get().getSecurityProfiles();
                luSecProfilesCount += s.getSecurityProfilesInfo().size();
                luSec.put(luName, s);
            }
        }


        if (luSecProfilesCount <= 0) {
            return statement.getQuery(); //no security profile defined at all (inside attached schemes), skip further checks.
        }

        List<ReplacementToken> replacementTokens = new ArrayList<>();

        for (TableToken token : statement.getTablesTokens()) {

            String schema = tryFindSchemaForSecurityProfile(token.getSchema(), token.getValue());
            LuSecurityProfiles luSecProfile = luSec.get(schema);

            if (luSecProfile == null) {
                throw new IllegalArgumentException(format("No schema found for table %s", token.getValue()));
            }

            List<String> secProfilesForTable = luSecProfile.getSecurityProfiles(token.getValue());
            if (isEmpty(secProfilesForTable)) {
                continue;
            }

            for (String secProfileForTable : secProfilesForTable) {
                if (userSecurityProfiles.contains(secProfileForTable)) {
                    replacementTokens.add(new ReplacementToken(token, table -> luSecProfile.getViewName(secProfileForTable, token.getValue())));
                    break;
                }
            }
        }

        return Rewriter.rewrite(statement.getQuery(),
                replacementTokens);
    }

    /**
     * Writes are handed to the subclass. Reads are rewritten for security profiles and prepared on
     * the session connection, after the scope options below have attached any schemas they call
     * for.
     */
    public PreparedStatement prepare(SQLiteStatement statement) throws SQLException {
        FabricDBConnection connection = this.session.connection();

        if (statement.getType().isWrite()) {
            return getWritePreparedStatement(statement);
        }
        boolean autoMdbScope = this.session.scope().bool(Options.AUTO_MDB_SCOPE.name());
        if (autoMdbScope) {
            // Schemas needed by this query, worked out from its WHERE clause or, when there is
            // none, from its FROM tables.
            Map<String, AutoSyncItem> toAttach = autoMdbScope(statement);
            try {
                // setCurrent reports whether it installed this session as current, and only in
                // that case is it cleared afterwards, so an outer current session stays in place.
                boolean added = Session.setCurrent(this.session);
                try {
                    // The last argument is true, so each schema is attached under a freshly
                    // generated empty-schema iid rather than under the value read from the WHERE
                    // clause.
                    toAttach.values().forEach(syncItem -> autoMdbAttach(this.session, syncItem.getSchema(), syncItem.getValue(), true));
                } finally {
                    if (added) Session.cleanCurrent();
                }
                PreparedStatement preparedStatement = connection.prepareStatement(securityProfileRewrite(statement));
                return new AutoMdbScopePreparedStatement(this.session, statement, preparedStatement);
            } finally {
                // Runs even when preparing fails. Schemas attached for this statement are detached
                // again, and the check skips any that are no longer attached.
                toAttach.keySet().forEach(schema -> {
                    if (this.session.attached().containsKey(schema)) {
                        this.session.detach(schema);
                    }
                });
            }
        }
        // Unlike the auto-MDB-scope branch, the schemas attached here are not detached after
        // preparing.
        boolean emptySchema = this.session.scope().bool(Options.EMPTY_SCHEMA.name());
        if(emptySchema){
            Map<String, AutoSyncItem> toAttach = notAttachedSchemas(this.session);
            boolean added = Session.setCurrent(this.session);
            try {
                toAttach.values().forEach(syncItem -> attachEmptySchema(this.session, syncItem.getSchema()));
            } finally {
                if (added) Session.cleanCurrent();
            }
        }
        return connection.prepareStatement(securityProfileRewrite(statement));
    }

    /**
     * With emptySchema set, the iid argument is ignored and a generated empty-schema iid is used
     * instead.
     */
    public static void autoMdbAttach(FabricSession session, String schema, String iid, boolean emptySchema) {
        if(emptySchema){
            attachEmptySchema(session, schema);
        } else {
            session.attach(schema, iid);
        }
    }

    public static void attachEmptySchema(FabricSession session, String schema) {
        String iid = getEmptySchemaIid();
        session.attach(schema, iid);
    }

    /**
     * Candidates are the deployed schemas not yet attached, excluding reference, WS and "common"
     * schemas. A candidate is kept only if SchemaMetadata confirms that it exists, and each is
     * paired with a schema-only AutoSyncItem.
     */
    public static Map<String, AutoSyncItem> notAttachedSchemas(FabricSession session) {
        Map<String, AutoSyncItem> toAttach = new HashMap<>();
        // keep only the deployed schemas that are not attached already
        Set<String> deployedSchemas = SchemaMetadata.instance().deployedSchemas();
        deployedSchemas.removeAll(session.attached().keySet());
        deployedSchemas.stream().filter(s -> !Utils.isReference(s))
                .filter(s -> !Utils.isWS(s))
                .filter(s -> !s.equals("common"))
                .forEach(schema -> {
                    if (SchemaMetadata.instance().verifySchemaExists(schema)) {
                        toAttach.put(schema, new AutoSyncItem(schema));
                    }
                });
        return toAttach;
    }

    public void addFailedIid(String schema, String iid) {
        this.failedIids.put(schema, iid);
    }



    /**
     * A query with no WHERE columns selects whole schemas through attachMetadataDb. Otherwise the
     * WHERE columns on tables in the FROM list are collected and must pin every non-reference LU
     * to an iid.
     */
    @NotNull
    public static Map<String, AutoSyncItem> autoMdbScope(SQLiteStatement statement) {
        List<SQLiteStatement.ColumnInfo> whereColumns = statement.getWhereColumns();
       if(whereColumns.isEmpty()){
            // if no where clause, allow scan for all metadata db
            return attachMetadataDb(statement);
        }
        return validateAndGetIidColumns(statement, getItemsInfo(whereColumns, statement.getSelectTables()), new HashSet<>(statement.getSelectTables()));
    }

    @NotNull
    private static Map<String, AutoSyncItem> validateAndGetIidColumns(SQLiteStatement statement, List<AutoSyncItem> syncItems, Set<String> selectTables) {
        Set<String> noIidFound = new HashSet<>();
        Map<String, AutoSyncItem> toAttach = new HashMap<>();
        Set<String> rootTables = new HashSet<>();
        syncItems.forEach(syncItem -> {
            String schema = syncItem.schema;
            // Reference schemas need no iid and are never attached here.
            if (Utils.isReference(schema)) return;
            LUType luType = Fabric.getTypeByName(schema);
            String iidColumn = luType.ludbEntityIDColumnObject.originColumnName;
            if (syncItem.column.equalsIgnoreCase(iidColumn)) {
                if (!syncItem.operator.equals("=")) {
                    throw new IllegalArgumentException(format("'%s' can't be used as a comparison operator on the iid column.", syncItem.operator));
                }
                noIidFound.remove(schema);
                toAttach.put(schema, syncItem);
                String root = Objects.requireNonNull(luType.ludbEntityIDColumnObject.ludbObjectName);
                rootTables.add(root.toLowerCase());
            } else if (!toAttach.containsKey(schema)) {
                noIidFound.add(schema);
            }
        });

        if (!noIidFound.isEmpty()) {
            throw new IllegalArgumentException(format("Cannot execute the query due to missing WHERE clause on the IID column. query '%s' %s", statement.getQuery(), noIidFound));
        }
        rootTables.forEach(root -> {
            if (!selectTables.contains(root)) {
                throw new IllegalArgumentException(format("Cannot execute the query due to missing root table in the FROM clause. query '%s'", statement.getQuery()));
            }
        });
        return toAttach;
    }

    /**
     * When a column has no schema qualifier, its table is taken from the qualifier or, failing
     * that, from the single deployed table that has the column. The schema is then the single
     * deployed schema for that table. Columns on tables outside the FROM list are dropped. A
     * literal value gives paramIndex -1, and a bound parameter keeps its parameter index.
     */
    private static List<AutoSyncItem> getItemsInfo(List<SQLiteStatement.ColumnInfo> whereColumns, List<String> selectTables) {
        List<AutoSyncItem> syncItems = new ArrayList<>();
        whereColumns.forEach(columnInfo -> {
            String schema = columnInfo.getSchemaName();
            String table = columnInfo.getTableName();
            if (isEmpty(schema)) {
                if (isEmpty(table)) {
                    table = deployedTableFromColumn(columnInfo.getColumnName());
                }
                schema = deployedSchemaFromTable(table);
            }
            if (selectTables.contains(table)) {
                syncItems.add(new AutoSyncItem(columnInfo.getColumnName(), table, schema, columnInfo.getValueText(),
                        columnInfo.getParameterInfo() != null, columnInfo.getParameterInfo() != null ?
                        columnInfo.getParameterInfo().parameterIndex() : -1, columnInfo.getOperator()));
            }
        });
        return syncItems;
    }

    /**
     * Uses the schemas named in the SELECT or, when none are named, the deployed schema of each
     * selected table. It then applies the same reference, WS, "common" and existence filters as
     * notAttachedSchemas.
     */
    private static Map<String, AutoSyncItem> attachMetadataDb( SQLiteStatement statement) {
        Map<String, AutoSyncItem> toAttach = new HashMap<>();
        Set<String> schemes = new HashSet<>(statement.getSelectSchemas());
        if(schemes.isEmpty()){
            List<String> tables = statement.getSelectTables();
            if(!tables.isEmpty()){
                tables.forEach(table ->{
                    schemes.add(deployedSchemaFromTable(table));
                });
            }
        }
        schemes.stream().filter(s -> !Utils.isReference(s))
                .filter(s -> !Utils.isWS(s))
                .filter(s -> !s.equals("common"))
                .forEach(schema -> {
                    if (SchemaMetadata.instance().verifySchemaExists(schema)) {
                        toAttach.put(schema, new AutoSyncItem(schema));
                    }
                });
        return toAttach;
    }

    /**
     * The same schema set as a WHERE-less auto-MDB query, minus anything the session already has
     * attached.
     */
    @NotNull
    public static Map<String, AutoSyncItem> unAttachedSelectSchemas(FabricSession session, SQLiteStatement statement)  {
        Map<String, AutoSyncItem> toAttach = attachMetadataDb(statement);
        session.attached().keySet().forEach(toAttach::remove);
        return toAttach;
    }

    /**
     * Each call appends a new fastUUID to the prefix, so every empty-schema attachment gets a
     * distinct iid.
     */
    public static String getEmptySchemaIid(){
        return EMPTY_SCHEMA_IID_PREFIX + Util.fastUUID();
    }

    public static boolean isEmptySchemaIid(String iid){
        return iid.startsWith(EMPTY_SCHEMA_IID_PREFIX);
    }

    /**
     * Requires exactly one deployed schema for the table. Its name is returned with SQL quoting
     * removed, and zero or several matches throw IllegalArgumentException.
     */
    public static String deployedSchemaFromTable(String table) {
        Set<String> schemes = SchemaMetadata.instance().tableSchemas(table);
      if(schemes.size() > 1) {
          throw new IllegalArgumentException(format("table '%s' is appearing in more than one of the deployed lus",
                  table));
      }
        for (String schema : schemes) {
            return cleanIdentifier(schema);
        }

        throw new IllegalArgumentException(format("table '%s' is not appearing at any of the deployed lus",
              table));
    }
    /**
     * Requires exactly one deployed table that has this column. Zero or several matches throw, so
     * an unqualified column shared by two tables cannot be resolved.
     */
    private static String deployedTableFromColumn(String column) {
        Set<String> tables = SchemaMetadata.instance().columnTables(column);
        if(tables.size() > 1) {
            throw new IllegalArgumentException(format("column '%s' is appearing in more than one table of the deployed lus",
                    column));
        }
        for (String table : tables) {
            return cleanIdentifier(table);
        }

        throw new IllegalArgumentException(format("column '%s' is not appearing at any table of the deployed lus",
                column));
    }
    /**
     * Strips one pair of SQL identifier quotes and undoubles any escaped quote inside. For
     * example, "My""Tab" becomes My"Tab, 'O''Neil' becomes O'Neil, and [x] becomes x. Unquoted
     * text is returned as is. The input must be non-empty, since charAt(0) is read.
     */
    private static String cleanIdentifier(String schema){
        return switch (schema.charAt(0)) {
            case '\'' -> schema.substring(1, schema.length() - 1).replace("''", "'");
            case '\"' -> schema.substring(1, schema.length() - 1).replace("\"\"", "\"");
            case '`' -> schema.substring(1, schema.length() - 1).replace("``", "`");
            case '[' -> schema.substring(1, schema.length() - 1);
            default -> schema;
        };
    }
    /**
     * One WHERE-clause predicate tied to a schema (column, table, value or parameter index,
     * operator), or a whole-schema placeholder that uses "default" for column and table.
     */
    static class AutoSyncItem {
        private static final String DEFAULT = "default";
        private final String column;
        private final String table;
        private final String schema;
        private final String value;
        private final boolean parameterized;

        private final boolean defaultSchema;

        private final int paramIndex;

        private final String operator;

        /**
         * Placeholder for attaching a whole schema: no value, not parameterized, defaultSchema
         * true, paramIndex -1, and operator "=", so it would pass the iid operator check.
         */
        public AutoSyncItem(String schema) {
            this(DEFAULT, DEFAULT, schema, null, false, true, -1, "=");
        }

        public AutoSyncItem(String column, String table, String schema, String value, boolean parameterized, int paramIndex, String operator) {
            this(column, table, schema, value, parameterized, false, paramIndex, operator);
        }

        public AutoSyncItem(String column, String table, String schema, String value, boolean parameterized, boolean defaultSchema, int paramIndex, String operator) {
            this.column = column;
            this.table = table;
            this.schema = schema;
            this.value = value;
            this.parameterized = parameterized;
            this.defaultSchema = defaultSchema;
            this.paramIndex = paramIndex;
            this.operator = operator;
        }

        public String getColumn() {
            return column;
        }

        public String getTable() {
            return table;
        }

        public String getSchema() {
            return schema;
        }

        /**
         * The literal is returned with quoting removed, so '123' from the WHERE text becomes 123.
         * It is null when the predicate used a bound parameter.
         */
        public String getValue() {
            if (value == null) {
                return null;
            }
            return cleanIdentifier(value);
        }

        public boolean isParameterized() {
            return parameterized;
        }

        public boolean isDefaultSchema() {
            return defaultSchema;
        }

        public int getParamIndex() {
            return paramIndex;
        }

        public String getOperator() {
            return operator;
        }
    }

    /**
     * Runs the SQL directly on the session connection and returns the JDBC update count, which is
     * -1 when the statement produced a result set or no count.
     */
    protected int localExecute(String query) throws SQLException {
        try (Statement stmt = session.connection().createStatement()) {
            stmt.execute(query);
            return stmt.getUpdateCount();
        }
    }

    /**
     * Throws when auto-commit is on, so the given statement type is allowed only inside an
     * explicit transaction.
     */
    void assertTranMode(SQLiteType sqlType) {
        if (getAutoCommit()) {
            throw new UnsupportedOperationException(format("%s cannot be executed outside a transaction", sqlType));
        }
    }

    /**
     * Removes every id this transaction registered from LocalCommonAreaTransactions and then
     * forgets them all.
     */
    void removeCommonAreaTransactions() {
        for (String id : commonAreaTransactions.values()) {
            LocalCommonAreaTransactions.remove(id);
        }

        commonAreaTransactions.clear();
    }

    /**
     * An explicit schema on the statement is used as is. Otherwise it is resolved from the table
     * against the attached schemas.
     */
    String getSchema(SQLiteStatement statement, String[] attachedSchemas) throws SQLException {
        return isEmpty(statement.getSchema()) ? schemaFromTable(statement.getTable(), attachedSchemas) : statement.getSchema();
    }

    /**
     * Read-only view over the live map, so later registrations show through it.
     */
    public Map<String, String> getCommonAreaTransactions() {
        return unmodifiableMap(commonAreaTransactions);
    }

    /**
     * Write statement wrapper. With no schema, execute runs the statement as BEGIN, COMMIT or
     * ROLLBACK on this transaction. With a schema, the first write to each non-reference schema in
     * the transaction first calls addTriggers. Bound values are converted to date types to match
     * the parameter metadata.
     */
    class FabricWritePreparedStatement extends FabricWritePreparedStatementDelegate {
        private final String schema;
        private final Consumer<String> addTriggers;
        /**
         * Lazily filled from parameter metadata on the first setObject and then reused.
         */
        private int[] parameterTypes = null;

        FabricWritePreparedStatement(SQLiteStatement statement, PreparedStatement preparedStatement) {
            this(statement, preparedStatement, null, (s) -> {
            });
        }

        FabricWritePreparedStatement(SQLiteStatement statement, String schema, PreparedStatement preparedStatement) {
            this(statement, preparedStatement, schema, (s) -> {
            });
        }


        FabricWritePreparedStatement(SQLiteStatement statement, PreparedStatement preparedStatement, String schema, Consumer<String> addTriggers) {
            super(statement, preparedStatement);
            this.schema = schema;
            this.addTriggers = addTriggers;
        }

        @Override
        public boolean execute() throws SQLException {
            if (schema == null) {
                return executePrepared(this.sqliteStmt);
            }
            // Recording the schema in lusInTrx after the callback is what limits addTriggers to
            // once per schema in each transaction.
            if (!lusInTrx().contains(schema)
                    && !Utils.isReference(schema)) {

                addTriggers.accept(schema);
                lusInTrx().add(schema);
            }

            return super.execute();

        }

        /**
         * Routes through execute so the trigger and transaction-control handling also applies to
         * executeQuery and executeUpdate.
         */
        @Override
        public ResultSet executeQuery() throws SQLException {
            this.execute();
            return this.getResultSet();
        }

        @Override
        public int executeUpdate() throws SQLException {
            execute();
            return getUpdateCount();
        }

        @Override
        public void setObject(int parameterIndex, Object x) throws SQLException {
            x = handleDate(x, parameterType(parameterIndex));
            super.setObject(parameterIndex, x);
        }

        /**
         * Converts only when the parameter is typed DATE, TIMESTAMP or TIME, and null stays null.
         * Any other type is bound unchanged.
         */
        public static Object handleDate(Object o, int type) throws SQLException {
            if (o == null) return null;
            return switch (type) {
                case java.sql.Types.DATE -> date(o);
                case java.sql.Types.TIMESTAMP -> timestamp(o);
                case java.sql.Types.TIME -> time(o);
                default -> o;
            };
        }

        /**
         * Sentinel compared by identity, meaning the metadata could not be read at all, so every
         * index is treated as VARCHAR without a bounds check.
         */
        private static final int[] FAILED_PARAM_TYPE = new int[0];

        /**
         * Caches the types of all parameters on the first call. If reading the metadata fails
         * after the array was sized, all slots become VARCHAR. If it fails before, the sentinel is
         * used. Indexes are 1-based, and an index outside 1..count throws SQLException.
         */
        private int parameterType(int parameterIndex) throws SQLException {
            if (parameterTypes == null) {
                try {
                    ParameterMetaData pmd = getParameterMetaData();
                    parameterTypes = new int[pmd.getParameterCount()];
                    for (int i = 0; i < parameterTypes.length; i++) {
                        parameterTypes[i] = pmd.getParameterType(i + 1);
                    }
                } catch (Exception e) {
                    if (parameterTypes == null) {
                        parameterTypes = FAILED_PARAM_TYPE;
                    }
                    Arrays.fill(parameterTypes, java.sql.Types.VARCHAR);
                }
            }

            if (parameterTypes == FAILED_PARAM_TYPE) {
                return java.sql.Types.VARCHAR;
            } else if (parameterIndex < 1 || parameterIndex > parameterTypes.length) {
                throw new SQLException("Parameter index out of bounds " + parameterIndex + "/" + parameterTypes.length);
            } else {
                return parameterTypes[parameterIndex - 1];
            }
        }

        /**
         * Reached only when no schema was given. Only the three transaction-control types are
         * accepted, and the return value is always false, meaning no result set.
         */
        private boolean executePrepared(SQLiteStatement statement) throws SQLException {
            switch (statement.getType()) {
                case BEGIN_STMT:
                    begin();
                    break;
                case COMMIT_STMT:
                    commit(statement);
                    break;
                case ROLLBACK_STMT:
                    rollback(statement);
                    break;
                default:
                    throw new UnsupportedOperationException(format("'%s' is not a fabric system of records command", statement.getType()));
            }

            return false;
        }
    }

    /**
     * Conversion order: an existing Time is returned; a String is tried with Time.valueOf
     * (hh:mm:ss); then anything is tried through toDate. If all fail, the SQLException wraps the
     * String parse error, or has no cause when the input was not a String.
     */
    private static Time time(Object o) throws SQLException {
        Exception ee = null;
        if (o instanceof Time t) return t;
        if (o instanceof String s) {
            try {
                return Time.valueOf(s);
            } catch (Exception e) {
                ee = e;
            }
        }

        try {
            return new Time(toDate(o).getTime());
        } catch (Exception ignore) {
        }

        throw new SQLException(ee);
    }

    /**
     * Same order as time: an existing java.sql.Date, then Date.valueOf for yyyy-[m]m-[d]d strings,
     * then toDate. The parse error from a String input is kept as the cause.
     */
    private static java.sql.Date date(Object o) throws SQLException {
        Exception ee = null;
        if (o instanceof java.sql.Date d) return d;
        if (o instanceof String s) {
            try {
                return java.sql.Date.valueOf(s);
            } catch (Exception e) {
                ee = e;
            }
        }

        try {
            return new java.sql.Date(toDate(o).getTime());
        } catch (Exception ignore) {
        }

        throw new SQLException(ee);
    }

    /**
     * Same order as time: an existing Timestamp, then Timestamp.valueOf for "yyyy-[m]m-[d]d
     * hh:mm:ss[.f...]" strings, then toDate. The parse error from a String input becomes the
     * cause.
     */
    private static Timestamp timestamp(Object o) throws SQLException {
        Exception ee = null;
        if (o instanceof Timestamp t) return t;
        if (o instanceof String s) {
            try {
                return Timestamp.valueOf(s);
            } catch (Exception e) {
                ee = e;
            }
        }

        try {
            return new Timestamp(toDate(o).getTime());
        } catch (Exception ignore) {
        }

        throw new SQLException(ee);
    }

}
