/*
 * Holds one wrapped DatabaseMetaData, fixed at construction, and answers each interface method by
 * calling the same method on it with the same arguments in the same order. Arguments, including
 * arrays and nulls, pass on unchanged, and results come back unchanged. Any SQLException from the
 * wrapped driver propagates, since no method here catches. There is no caching and no state beyond
 * that field, so each call reflects the wrapped metadata at that moment. Because each method is
 * forwarded on its own, a subclass that overrides one of a related set leaves the others reporting
 * the wrapped driver's view.
 */
package com.jaltenor.fabric.common.jdbc.delegates;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Forwards every DatabaseMetaData call to the wrapped metadata; subclasses override what they change.
 */
public class DatabaseMetaDataDelegate implements DatabaseMetaData {
    /**
     * No accessor exposes this field, so a subclass reaches the wrapped metadata only by calling
     * the super methods.
     */
    private final DatabaseMetaData delegate;

    /**
     * The argument is stored as given, with no null check; a null here makes every later call fail
     * with NullPointerException rather than failing at construction.
     */
    public DatabaseMetaDataDelegate(DatabaseMetaData delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        return delegate.allProceduresAreCallable();
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        return delegate.allTablesAreSelectable();
    }

    /**
     * A true answer means a failing auto-commit statement closes open ResultSets, including those
     * returned here, because they are the wrapped driver's own objects.
     */
    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return delegate.autoCommitFailureClosesAllResultSets();
    }

    /**
     * This answer and dataDefinitionIgnoredInTransactions together describe how the wrapped
     * database treats DDL inside a transaction, and each is forwarded separately.
     */
    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return delegate.dataDefinitionCausesTransactionCommit();
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return delegate.dataDefinitionIgnoredInTransactions();
    }

    /**
     * type is one of the ResultSet type constants, such as ResultSet.TYPE_SCROLL_INSENSITIVE; it
     * is passed on unvalidated, so an unknown value is handled or rejected by the wrapped driver
     * alone.
     */
    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        return delegate.deletesAreDetected(type);
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return delegate.doesMaxRowSizeIncludeBlobs();
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return delegate.generatedKeyAlwaysReturned();
    }

    /**
     * Returns the wrapped driver's own ResultSet rather than a wrapped one, and the caller owns it
     * and must close it; the other ResultSet-returning methods here follow the same rule.
     */
    @Override
    public ResultSet getAttributes(String catalog, String arg1, String arg2, String arg3) throws SQLException {
        return delegate.getAttributes(catalog, arg1, arg2, arg3);
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String arg1, String arg2, int arg3, boolean arg4) throws SQLException {
        return delegate.getBestRowIdentifier(catalog, arg1, arg2, arg3, arg4);
    }

    /**
     * The catalog separator, getCatalogTerm and isCatalogAtStart each come separately from the
     * wrapped metadata, so a subclass that changes how catalogs are written should override them
     * together.
     */
    @Override
    public String getCatalogSeparator() throws SQLException {
        return delegate.getCatalogSeparator();
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        return delegate.getCatalogTerm();
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        return delegate.getCatalogs();
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        return delegate.getClientInfoProperties();
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String arg1, String arg2, String arg3) throws SQLException {
        return delegate.getColumnPrivileges(catalog, arg1, arg2, arg3);
    }

    /**
     * The catalog and arg strings go on in order; null and search-pattern handling is left
     * entirely to the wrapped driver.
     */
    @Override
    public ResultSet getColumns(String catalog, String arg1, String arg2, String arg3) throws SQLException {
        return delegate.getColumns(catalog, arg1, arg2, arg3);
    }

    /**
     * Returns whatever connection the wrapped metadata reports. This delegate holds no reference
     * to any connection that may wrap it, so a subclass must override this if callers should see
     * that wrapper.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return delegate.getConnection();
    }

    /**
     * All six string arguments go on in the same order; because they share one type, the compiler
     * would not catch a reordering here.
     */
    @Override
    public ResultSet getCrossReference(String catalog, String arg1, String arg2, String arg3, String arg4, String arg5) throws SQLException {
        return delegate.getCrossReference(catalog, arg1, arg2, arg3, arg4, arg5);
    }

    /**
     * Version numbers pass through as reported, so code comparing them sees the wrapped database's
     * versions even when other answers are overridden.
     */
    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        return delegate.getDatabaseMajorVersion();
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        return delegate.getDatabaseMinorVersion();
    }

    /**
     * Product name and version come from the wrapped database, so code that branches on the
     * product sees the inner database through this wrapper.
     */
    @Override
    public String getDatabaseProductName() throws SQLException {
        return delegate.getDatabaseProductName();
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return delegate.getDatabaseProductVersion();
    }

    /**
     * Returns one of the Connection.TRANSACTION_ constants as the wrapped driver reports it;
     * supportsTransactionIsolationLevel answers separately, so overriding one leaves the other
     * reporting the wrapped driver's view.
     */
    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        return delegate.getDefaultTransactionIsolation();
    }

    /**
     * This method and getDriverMinorVersion are the only two here that declare no SQLException,
     * matching the interface, so only unchecked exceptions from the wrapped driver can escape
     * them.
     */
    @Override
    public int getDriverMajorVersion() {
        return delegate.getDriverMajorVersion();
    }

    @Override
    public int getDriverMinorVersion() {
        return delegate.getDriverMinorVersion();
    }

    /**
     * Driver name and version strings describe the wrapped driver, so code that identifies the
     * driver by them sees no sign of this delegate.
     */
    @Override
    public String getDriverName() throws SQLException {
        return delegate.getDriverName();
    }

    @Override
    public String getDriverVersion() throws SQLException {
        return delegate.getDriverVersion();
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String arg1, String arg2) throws SQLException {
        return delegate.getExportedKeys(catalog, arg1, arg2);
    }

    /**
     * Lists characters beyond letters, digits and underscore that the database allows in unquoted
     * names. SqlIdentifier does not read this, so its PLAIN pattern quotes such names anyway.
     */
    @Override
    public String getExtraNameCharacters() throws SQLException {
        return delegate.getExtraNameCharacters();
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String arg1, String arg2, String arg3) throws SQLException {
        return delegate.getFunctionColumns(catalog, arg1, arg2, arg3);
    }

    @Override
    public ResultSet getFunctions(String catalog, String arg1, String arg2) throws SQLException {
        return delegate.getFunctions(catalog, arg1, arg2);
    }

    /**
     * SqlIdentifier.get reads this through Connection.getMetaData, so an override here changes
     * quoting only when that call returns this delegate. A blank answer makes SqlIdentifier fall
     * back to a double quote.
     */
    @Override
    public String getIdentifierQuoteString() throws SQLException {
        return delegate.getIdentifierQuoteString();
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String arg1, String arg2) throws SQLException {
        return delegate.getImportedKeys(catalog, arg1, arg2);
    }

    /**
     * Both boolean arguments keep their positions and, like the strings, reach the wrapped driver
     * unchanged.
     */
    @Override
    public ResultSet getIndexInfo(String catalog, String arg1, String arg2, boolean arg3, boolean arg4) throws SQLException {
        return delegate.getIndexInfo(catalog, arg1, arg2, arg3, arg4);
    }

    /**
     * Reports the wrapped driver's JDBC version; this delegate adds no version of its own.
     */
    @Override
    public int getJDBCMajorVersion() throws SQLException {
        return delegate.getJDBCMajorVersion();
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        return delegate.getJDBCMinorVersion();
    }

    /**
     * Limits in the getMax family pass through untouched, including 0, which JDBC uses when there
     * is no limit or the limit is unknown; callers must not read 0 as a zero-length cap.
     */
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        return delegate.getMaxBinaryLiteralLength();
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        return delegate.getMaxCatalogNameLength();
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        return delegate.getMaxCharLiteralLength();
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        return delegate.getMaxColumnNameLength();
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        return delegate.getMaxColumnsInGroupBy();
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        return delegate.getMaxColumnsInIndex();
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        return delegate.getMaxColumnsInOrderBy();
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        return delegate.getMaxColumnsInSelect();
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        return delegate.getMaxColumnsInTable();
    }

    /**
     * Not enforced here: the delegate opens no connections and only reports the wrapped value.
     */
    @Override
    public int getMaxConnections() throws SQLException {
        return delegate.getMaxConnections();
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        return delegate.getMaxCursorNameLength();
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        return delegate.getMaxIndexLength();
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        return delegate.getMaxProcedureNameLength();
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        return delegate.getMaxRowSize();
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        return delegate.getMaxSchemaNameLength();
    }

    /**
     * SqlIdentifier quoting lengthens SQL text, counting against this limit when one is reported:
     * order becomes "order", two characters longer, and each inner quote is doubled.
     */
    @Override
    public int getMaxStatementLength() throws SQLException {
        return delegate.getMaxStatementLength();
    }

    @Override
    public int getMaxStatements() throws SQLException {
        return delegate.getMaxStatements();
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        return delegate.getMaxTableNameLength();
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        return delegate.getMaxTablesInSelect();
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        return delegate.getMaxUserNameLength();
    }

    /**
     * Returns a comma-separated list of function names as the wrapped driver formats it;
     * getStringFunctions, getSystemFunctions and getTimeDateFunctions are forwarded the same way.
     */
    @Override
    public String getNumericFunctions() throws SQLException {
        return delegate.getNumericFunctions();
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String arg1, String arg2) throws SQLException {
        return delegate.getPrimaryKeys(catalog, arg1, arg2);
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String arg1, String arg2, String arg3) throws SQLException {
        return delegate.getProcedureColumns(catalog, arg1, arg2, arg3);
    }

    /**
     * The procedure, schema and catalog terms are the vendor's own words for these objects,
     * forwarded as is.
     */
    @Override
    public String getProcedureTerm() throws SQLException {
        return delegate.getProcedureTerm();
    }

    @Override
    public ResultSet getProcedures(String catalog, String arg1, String arg2) throws SQLException {
        return delegate.getProcedures(catalog, arg1, arg2);
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String arg1, String arg2, String arg3) throws SQLException {
        return delegate.getPseudoColumns(catalog, arg1, arg2, arg3);
    }

    /**
     * Returns ResultSet.HOLD_CURSORS_OVER_COMMIT or ResultSet.CLOSE_CURSORS_AT_COMMIT as reported;
     * supportsResultSetHoldability answers separately for each value.
     */
    @Override
    public int getResultSetHoldability() throws SQLException {
        return delegate.getResultSetHoldability();
    }

    /**
     * The RowIdLifetime value needs no conversion, since the enum belongs to java.sql rather than
     * to the driver.
     */
    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        return delegate.getRowIdLifetime();
    }

    /**
     * SqlIdentifier.get appends this comma-separated list to its standard keywords, trimming and
     * upper-casing each entry. A word added here by a subclass therefore gets quoted whenever the
     * metadata reaching SqlIdentifier is this delegate.
     */
    @Override
    public String getSQLKeywords() throws SQLException {
        return delegate.getSQLKeywords();
    }

    /**
     * Tells callers whether SQLSTATE codes follow X/Open or SQL conventions, via
     * DatabaseMetaData.sqlStateXOpen or sqlStateSQL. Exceptions also come straight from the
     * wrapped driver, so the two stay consistent.
     */
    @Override
    public int getSQLStateType() throws SQLException {
        return delegate.getSQLStateType();
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        return delegate.getSchemaTerm();
    }

    /**
     * The no-argument and two-argument getSchemas forms are forwarded independently, so overriding
     * one leaves the other listing the wrapped driver's schemas.
     */
    @Override
    public ResultSet getSchemas() throws SQLException {
        return delegate.getSchemas();
    }

    @Override
    public ResultSet getSchemas(String catalog, String arg1) throws SQLException {
        return delegate.getSchemas(catalog, arg1);
    }

    /**
     * The string that escapes _ and % in the search patterns these metadata methods accept; it
     * comes from the wrapped driver, so patterns built with it suit that driver's matching.
     */
    @Override
    public String getSearchStringEscape() throws SQLException {
        return delegate.getSearchStringEscape();
    }

    @Override
    public String getStringFunctions() throws SQLException {
        return delegate.getStringFunctions();
    }

    @Override
    public ResultSet getSuperTables(String catalog, String arg1, String arg2) throws SQLException {
        return delegate.getSuperTables(catalog, arg1, arg2);
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String arg1, String arg2) throws SQLException {
        return delegate.getSuperTypes(catalog, arg1, arg2);
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        return delegate.getSystemFunctions();
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String arg1, String arg2) throws SQLException {
        return delegate.getTablePrivileges(catalog, arg1, arg2);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        return delegate.getTableTypes();
    }

    /**
     * The String array is passed on as the same reference, not copied, and a null array reaches
     * the wrapped driver as null.
     */
    @Override
    public ResultSet getTables(String catalog, String arg1, String arg2, String[] arg3) throws SQLException {
        return delegate.getTables(catalog, arg1, arg2, arg3);
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        return delegate.getTimeDateFunctions();
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        return delegate.getTypeInfo();
    }

    /**
     * As with getTables, the int array goes on by reference, and null stays null.
     */
    @Override
    public ResultSet getUDTs(String catalog, String arg1, String arg2, int[] arg3) throws SQLException {
        return delegate.getUDTs(catalog, arg1, arg2, arg3);
    }

    /**
     * Reports the URL of the wrapped database, which JDBC allows to be null when the driver cannot
     * produce it.
     */
    @Override
    public String getURL() throws SQLException {
        return delegate.getURL();
    }

    @Override
    public String getUserName() throws SQLException {
        return delegate.getUserName();
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String arg1, String arg2) throws SQLException {
        return delegate.getVersionColumns(catalog, arg1, arg2);
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        return delegate.insertsAreDetected(type);
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        return delegate.isCatalogAtStart();
    }

    /**
     * Answers for the wrapped database alone; this delegate adds no read-only restriction of its
     * own.
     */
    @Override
    public boolean isReadOnly() throws SQLException {
        return delegate.isReadOnly();
    }

    /**
     * Answers only from the wrapped metadata's point of view; this delegate's own class is never
     * checked here.
     */
    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return delegate.isWrapperFor(type);
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        return delegate.locatorsUpdateCopy();
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        return delegate.nullPlusNonNullIsNull();
    }

    /**
     * The four nullsAreSorted answers come separately from the wrapped driver, so overriding one
     * leaves the other three unchanged, and they can disagree unless they are changed together.
     */
    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        return delegate.nullsAreSortedAtEnd();
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        return delegate.nullsAreSortedAtStart();
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        return delegate.nullsAreSortedHigh();
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        return delegate.nullsAreSortedLow();
    }

    /**
     * type is a ResultSet type constant; each of the six others and own visibility checks passes
     * it on unvalidated.
     */
    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return delegate.othersDeletesAreVisible(type);
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return delegate.othersInsertsAreVisible(type);
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return delegate.othersUpdatesAreVisible(type);
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return delegate.ownDeletesAreVisible(type);
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return delegate.ownInsertsAreVisible(type);
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        return delegate.ownUpdatesAreVisible(type);
    }

    /**
     * The six storesIdentifiers answers come separately from the wrapped driver. SqlIdentifier
     * does not consult them, so its quoting does not depend on how the database folds the case of
     * names.
     */
    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return delegate.storesLowerCaseIdentifiers();
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return delegate.storesLowerCaseQuotedIdentifiers();
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return delegate.storesMixedCaseIdentifiers();
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return delegate.storesMixedCaseQuotedIdentifiers();
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return delegate.storesUpperCaseIdentifiers();
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return delegate.storesUpperCaseQuotedIdentifiers();
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return delegate.supportsANSI92EntryLevelSQL();
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        return delegate.supportsANSI92FullSQL();
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return delegate.supportsANSI92IntermediateSQL();
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return delegate.supportsAlterTableWithAddColumn();
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return delegate.supportsAlterTableWithDropColumn();
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        return delegate.supportsBatchUpdates();
    }

    /**
     * The five supportsCatalogsIn answers, like the five supportsSchemasIn answers further down,
     * are forwarded one by one, so a subclass that changes where qualified names may appear has to
     * override each affected one.
     */
    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return delegate.supportsCatalogsInDataManipulation();
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return delegate.supportsCatalogsInIndexDefinitions();
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return delegate.supportsCatalogsInPrivilegeDefinitions();
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return delegate.supportsCatalogsInProcedureCalls();
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return delegate.supportsCatalogsInTableDefinitions();
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        return delegate.supportsColumnAliasing();
    }

    /**
     * The no-argument form and the two-int form below are forwarded independently.
     */
    @Override
    public boolean supportsConvert() throws SQLException {
        return delegate.supportsConvert();
    }

    /**
     * Both ints go on in order without checks, so an unknown pair gets whatever answer or
     * SQLException the wrapped driver gives.
     */
    @Override
    public boolean supportsConvert(int type, int arg1) throws SQLException {
        return delegate.supportsConvert(type, arg1);
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        return delegate.supportsCoreSQLGrammar();
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return delegate.supportsCorrelatedSubqueries();
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return delegate.supportsDataDefinitionAndDataManipulationTransactions();
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return delegate.supportsDataManipulationTransactionsOnly();
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return delegate.supportsDifferentTableCorrelationNames();
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return delegate.supportsExpressionsInOrderBy();
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return delegate.supportsExtendedSQLGrammar();
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        return delegate.supportsFullOuterJoins();
    }

    /**
     * Reported separately from generatedKeyAlwaysReturned; both come from the wrapped driver.
     */
    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        return delegate.supportsGetGeneratedKeys();
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        return delegate.supportsGroupBy();
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return delegate.supportsGroupByBeyondSelect();
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        return delegate.supportsGroupByUnrelated();
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return delegate.supportsIntegrityEnhancementFacility();
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        return delegate.supportsLikeEscapeClause();
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        return delegate.supportsLimitedOuterJoins();
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return delegate.supportsMinimumSQLGrammar();
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return delegate.supportsMixedCaseIdentifiers();
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return delegate.supportsMixedCaseQuotedIdentifiers();
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        return delegate.supportsMultipleOpenResults();
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        return delegate.supportsMultipleResultSets();
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        return delegate.supportsMultipleTransactions();
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        return delegate.supportsNamedParameters();
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        return delegate.supportsNonNullableColumns();
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return delegate.supportsOpenCursorsAcrossCommit();
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return delegate.supportsOpenCursorsAcrossRollback();
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return delegate.supportsOpenStatementsAcrossCommit();
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return delegate.supportsOpenStatementsAcrossRollback();
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        return delegate.supportsOrderByUnrelated();
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException {
        return delegate.supportsOuterJoins();
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        return delegate.supportsPositionedDelete();
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        return delegate.supportsPositionedUpdate();
    }

    /**
     * Both ints go on in order, unchecked; a pair the wrapped driver does not recognise gets that
     * driver's answer or SQLException.
     */
    @Override
    public boolean supportsResultSetConcurrency(int type, int arg1) throws SQLException {
        return delegate.supportsResultSetConcurrency(type, arg1);
    }

    @Override
    public boolean supportsResultSetHoldability(int type) throws SQLException {
        return delegate.supportsResultSetHoldability(type);
    }

    /**
     * Answers per ResultSet type constant. deletesAreDetected and the visibility checks take the
     * same constants, so together they describe the same result set types.
     */
    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        return delegate.supportsResultSetType(type);
    }

    @Override
    public boolean supportsSavepoints() throws SQLException {
        return delegate.supportsSavepoints();
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return delegate.supportsSchemasInDataManipulation();
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return delegate.supportsSchemasInIndexDefinitions();
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return delegate.supportsSchemasInPrivilegeDefinitions();
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return delegate.supportsSchemasInProcedureCalls();
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return delegate.supportsSchemasInTableDefinitions();
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        return delegate.supportsSelectForUpdate();
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        return delegate.supportsStatementPooling();
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return delegate.supportsStoredFunctionsUsingCallSyntax();
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        return delegate.supportsStoredProcedures();
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return delegate.supportsSubqueriesInComparisons();
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        return delegate.supportsSubqueriesInExists();
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        return delegate.supportsSubqueriesInIns();
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return delegate.supportsSubqueriesInQuantifieds();
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        return delegate.supportsTableCorrelationNames();
    }

    /**
     * type is a Connection.TRANSACTION_ constant, checked against the wrapped driver independently
     * of getDefaultTransactionIsolation.
     */
    @Override
    public boolean supportsTransactionIsolationLevel(int type) throws SQLException {
        return delegate.supportsTransactionIsolationLevel(type);
    }

    /**
     * Answered independently of the isolation methods, so an override here does not change what
     * they report.
     */
    @Override
    public boolean supportsTransactions() throws SQLException {
        return delegate.supportsTransactions();
    }

    @Override
    public boolean supportsUnion() throws SQLException {
        return delegate.supportsUnion();
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        return delegate.supportsUnionAll();
    }

    /**
     * This delegate never returns itself here; the result is whatever the wrapped metadata yields
     * for the type, or the SQLException it throws.
     */
    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        return delegate.unwrap(type);
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        return delegate.updatesAreDetected(type);
    }

    /**
     * This answer and usesLocalFiles describe the wrapped database's storage; the delegate itself
     * keeps no files.
     */
    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        return delegate.usesLocalFilePerTable();
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        return delegate.usesLocalFiles();
    }
}
