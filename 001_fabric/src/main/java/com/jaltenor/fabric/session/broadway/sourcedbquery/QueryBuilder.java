package com.jaltenor.fabric.session.broadway.sourcedbquery;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.jaltenor.cdbms.dynamicJDBC.DriversDefinition;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.K2Parse;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.cdbms.sync.ParentCacheManager;
import com.jaltenor.cdbms.sync.TableCol;
import com.jaltenor.fabric.parser.JSQLParserException;
import com.jaltenor.fabric.parser.expression.Expression;
import com.jaltenor.fabric.parser.expression.Parenthesis;
import com.jaltenor.fabric.parser.expression.operators.conditional.AndExpression;
import com.jaltenor.fabric.parser.statement.Statement;
import com.jaltenor.fabric.parser.statement.select.PlainSelect;
import com.jaltenor.fabric.parser.statement.select.Select;
import com.jaltenor.fabric.session.Session;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Turns a user SQL statement into one that fetches rows for a group of parent keys at once, adding
 * a "column = ?" test per key column for each group member.
 */
public class QueryBuilder {

    private final Session session;
    private final LUType luType;
    private final List<String> columnsToAddToWhereStatements;
    private final String columnsSorted;
    private final String userSqlStatement;
    private final String enclosureStartCharacter;
    private final String enclosureEndCharacter;
    private final String aliasAfterInnerQuery;
    private final boolean notSupportsNestedQueries;

    /**
     * Resolves the driver's identifier enclosures, subquery alias and nested-query support once,
     * from the named interface.
     */
    public QueryBuilder(Session session, String environment, LUType luType, List<String> columnsToAddToWhereStatements, String userSqlStatement, String interfaceName) {
        this.session = session;
        this.luType = luType;
        this.columnsToAddToWhereStatements = columnsToAddToWhereStatements;
        // The cache key holds the column names in their given order, separated by NUL characters.
        this.columnsSorted = String.join("\u0000", columnsToAddToWhereStatements);
        this.userSqlStatement = userSqlStatement;
        DriversDefinition driverDef = InterfacesManager.getInstance().getInterfaceDriversDefinition(interfaceName);
        this.enclosureStartCharacter = driverDef.getEnclosureStartCharacter();
        this.enclosureEndCharacter= driverDef.getEnclosureEndCharacter();
        this.aliasAfterInnerQuery = driverDef.getAliasAfterInnerQuery();
        this.notSupportsNestedQueries = !driverDef.isNestedQueries();

    }

    public String build(int groupSize) {
        // The cache is static, so built queries are shared by every instance with the same SQL,
        // columns, group size and driver settings. It is keyed by the SQL with its placeholders replaced, since
        // their values differ by session.
        String sql = Utils.replacePlaceholders(userSqlStatement, session, this.luType);
        CacheKey key = new CacheKey(sql, String.join("\u0000", enclosureStartCharacter, enclosureEndCharacter,
                aliasAfterInnerQuery, String.valueOf(notSupportsNestedQueries), columnsSorted), groupSize);
        String query = cache.getIfPresent(key);
        if (query == null) {
            query = buildStatement(sql, groupSize);
            cache.put(key, query);
        }
        return query;
    }

    record CacheKey(String sql, String parentColumns, int groupSize) {
    }


    /**
     * Holds at most 5000 queries, each dropped after 10 minutes without access.
     */
    private static final Cache<CacheKey, String> cache = CacheBuilder.newBuilder()
            .maximumSize(5000)
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .build();


    private String buildStatement(String modifiedUserSqlStatement, int groupSize){

        // With no group or no key columns the SQL only has placeholders replaced. A plain select
        // gets the condition merged into its WHERE; anything else, including unparsable or hinted
        // SQL, is wrapped as a subquery.
        if(groupSize > 0 && !columnsToAddToWhereStatements.isEmpty()) {
            Statement statement = parse(modifiedUserSqlStatement);
            return Optional.ofNullable(statement)
                    .filter(Select.class::isInstance).map(Select.class::cast)
                    .map(Select::getSelectBody)
                    .filter(PlainSelect.class::isInstance).map(PlainSelect.class::cast)
                    .map(stmtPlain -> handleWhereClause(groupSize, TableCol.mapWhereCols(columnsToAddToWhereStatements, stmtPlain), stmtPlain))
                    .orElseGet(() -> innerSelect(modifiedUserSqlStatement, groupSize));
        }
        return modifiedUserSqlStatement;
    }

    private String innerSelect(String sql, int groupSize) {
        // Columns carry no table here because they name the subquery's output. E.g. group size 2,
        // column id: SELECT * FROM ( sql ) alias WHERE id = ? OR id = ?
        return "SELECT * FROM ( " + sql + " ) " + aliasAfterInnerQuery + generateWhereClause(groupSize, columnsToAddToWhereStatements.stream().map(c -> new TableCol(null, c)).collect(Collectors.toList()));
    }

    private Statement parse(String sql){
        try {
            // SQL carrying the no-parse hint is never parsed, so it always ends up wrapped.
            if (ParentCacheManager.FABRIC_NO_PARSE_HINT.matcher(sql).find()) {
                return null;
            }
            return K2Parse.parse(sql);
        } catch (JSQLParserException e) {
            // Wrapping is the only fallback, so a driver without nested queries cannot run SQL
            // that fails to parse.
            if (notSupportsNestedQueries) {
                throw new CdbmsException("This query isn't supported", e);
            }
            return null;
        }
    }

    private String handleWhereClause(int groupSize, List<TableCol> columns, PlainSelect stmtPlain) {
        // The condition is parsed through a dummy select to get it as an expression tree.
        StringBuilder whereSql = new StringBuilder(" SELECT * FROM DUMMY ");
        String s = generateWhereClause(groupSize, columns);
        whereSql.append(s);
        Statement addedWhereStmt = parse(whereSql.toString());
        Expression addedWhere = ((PlainSelect) ((Select) addedWhereStmt).getSelectBody()).getWhere();
        Expression where = stmtPlain.getWhere();
        if (where == null) {
            stmtPlain.setWhere(addedWhere);
            return stmtPlain.toString();
        }
        // Both sides are parenthesized so an OR in either one cannot regroup with the other.
        final AndExpression andExpr = new AndExpression(new Parenthesis(where), new Parenthesis(addedWhere));
        stmtPlain.setWhere(andExpr);
        return stmtPlain.toString();
    }

    private String generateWhereClause(int groupSize, List<TableCol> columns) {
        // no parent columns: no WHERE clause is added
        if (columns.isEmpty()) {
            return "";
        }
        boolean firstOr = true;
        StringBuilder str = new StringBuilder(" WHERE ");
        // E.g. group size 2, columns a and b: WHERE a = ? AND b = ? OR a = ? AND b = ?. AND binds
        // tighter than OR, and parameters go member by member.
        for (int i = 0; i < groupSize; i++) {
            if (!firstOr) {
                str.append(" OR ");
            }
            firstOr = false;
            boolean first = true;
            for (TableCol column : columns) {
                if (!first) {
                    str.append(" AND ");
                }
                first = false;
                str.append(column.toString(enclosureStartCharacter, enclosureEndCharacter)).append(" = ?");
            }
        }
        return str.toString();
    }



}
