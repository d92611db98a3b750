/*
 * Turns a parsed SELECT into a SqlHierarchy by walking JSqlParser's tree: analyze dispatches on
 * the kind of select, plain reads one query block, and fromItem and the Collector visitor find
 * nested queries. Every nested query, at any depth, is analyzed on its own and appended to one
 * shared flat list, which getSqlHierarchy attaches to the outer query's result.
 */
package com.jaltenor.fabric.parser.analyzer;

import com.jaltenor.fabric.parser.statement.Statement;
import com.jaltenor.fabric.parser.statement.select.Select;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedFromItem;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

/**
 * Walks a parsed statement and collects the tables and columns it reads. The outer query's
 * {@link SqlInfo} holds every inner query (WITH items, sub-selects, further UNION members), each
 * with its own tables and columns.
 */
public class SqlStatementAnalyzer {

    private final Statement statement;

    public SqlStatementAnalyzer(Statement statement) {
        this.statement = statement;
    }

    public SqlHierarchy getSqlHierarchy() {
        if (!(statement instanceof Select select)) {
            throw new IllegalArgumentException("Only a SELECT statement can be analyzed: " + statement);
        }
        List<SqlInfo> inner = new ArrayList<>();
        // main carries no inner queries of its own; the shared list inner fills during the walk
        // and is put into a fresh SqlInfo together with main's columns and tables.
        SqlInfo main = analyze(select.jsql(), inner);
        return new SqlHierarchy(new SqlInfo(SqlInfo.Type.SELECT, main.getColumns(), main.getTables(), inner));
    }

    private static SqlInfo analyze(net.sf.jsqlparser.statement.select.Select select, List<SqlInfo> inner) {
        // WITH items are analyzed before the body; since the recursive call appends its own nested
        // queries first, a nested query lands in the list ahead of the query that contains it.
        if (select.getWithItemsList() != null) {
            for (WithItem<?> w : select.getWithItemsList()) {
                if (w.getSelect() != null) {
                    inner.add(analyze(w.getSelect(), inner));
                }
            }
        }
        if (select instanceof PlainSelect p) {
            return plain(p, inner);
        }
        if (select instanceof ParenthesedSelect ps && ps.getSelect() != null) {
            return analyze(ps.getSelect(), inner);
        }
        // For UNION and other set operations the first member stands for the whole statement and
        // the rest go into inner, e.g. SELECT a FROM t1 UNION SELECT b FROM t2 returns t1's info
        // with t2's as an inner query.
        if (select instanceof SetOperationList sol && !sol.getSelects().isEmpty()) {
            SqlInfo first = analyze(sol.getSelects().get(0), inner);
            for (int i = 1; i < sol.getSelects().size(); i++) {
                inner.add(analyze(sol.getSelects().get(i), inner));
            }
            return first;
        }
        return new SqlInfo(SqlInfo.Type.SELECT, List.of(), List.of(), List.of());
    }

    private static SqlInfo plain(PlainSelect p, List<SqlInfo> inner) {
        List<Table> from = new ArrayList<>();
        Collector collector = new Collector();
        // Plain tables go into from in the order met; a sub-select in FROM is analyzed into inner
        // instead and never enters from.
        fromItem(p.getFromItem(), from, inner);
        if (p.getJoins() != null) {
            for (Join j : p.getJoins()) {
                fromItem(j.getRightItem(), from, inner);
                // ON, WHERE and HAVING are visited only for their sub-selects: the columns these
                // conditions name stay in collector.columns and are not added to the result.
                if (j.getOnExpressions() != null) {
                    j.getOnExpressions().forEach(e -> e.accept(collector, null));
                }
            }
        }
        boolean all = false;
        Set<String> allOf = new HashSet<>();
        List<Map.Entry<Column, String>> selected = new ArrayList<>();
        for (SelectItem<?> item : p.getSelectItems()) {
            Expression e = item.getExpression();
            if (e instanceof AllTableColumns atc) {
                allOf.add(atc.getTable().getUnquotedName().toLowerCase());
            } else if (e instanceof AllColumns) {
                all = true;
            } else if (e instanceof Column c) {
                selected.add(Map.entry(c, item.getAlias() == null ? "" : item.getAlias().getUnquotedName()));
            } else if (e != null) {
                Collector c = new Collector();
                e.accept(c, null);
                c.columns.forEach(col -> selected.add(Map.entry(col, "")));
                collector.selects.addAll(c.selects);
            }
        }
        if (p.getWhere() != null) {
            p.getWhere().accept(collector, null);
        }
        if (p.getHaving() != null) {
            p.getHaving().accept(collector, null);
        }
        // Sub-selects found in ON, the select list, WHERE and HAVING are analyzed here and
        // appended after those found in FROM.
        collector.selects.forEach(s -> inner.add(analyze(s, inner)));

        List<SqlInfo.SqlTable> tables = new ArrayList<>();
        for (Table t : from) {
            String alias = t.getAlias() == null ? null : t.getAlias().getUnquotedName().toLowerCase();
            // A table gets allColumns for a bare *, or for t.* naming it by table name or alias,
            // ignoring case; e.g. SELECT o.* FROM orders o marks orders.
            boolean allColumns = all || allOf.contains(t.getUnquotedName().toLowerCase()) || (alias != null && allOf.contains(alias));
            tables.add(new SqlInfo.SqlTable(t.getUnquotedSchemaName(), t.getUnquotedName(), allColumns));
        }
        Set<SqlInfo.SqlColumn> columns = new LinkedHashSet<>();
        for (Map.Entry<Column, String> e : selected) {
            Column c = e.getKey();
            // from and tables are parallel lists sharing each index, which table relies on to map
            // a FROM entry to its SqlTable.
            columns.add(new SqlInfo.SqlColumn(c.getUnquotedColumnName(), e.getValue().isEmpty() ? null : e.getValue(), table(c, from, tables)));
        }
        return new SqlInfo(SqlInfo.Type.SELECT, columns, tables, List.of());
    }

    /**
     * The table a column names by table name or alias; null when it names none.
     */
    private static SqlInfo.SqlTable table(Column c, List<Table> from, List<SqlInfo.SqlTable> tables) {
        if (c.getTable() == null || c.getTable().getName() == null) {
            return null;
        }
        String name = c.getTable().getUnquotedName();
        // The first FROM entry whose alias or name equals the qualifier, ignoring case, wins; a
        // schema written in the qualifier is not compared.
        for (int i = 0; i < from.size(); i++) {
            Table t = from.get(i);
            if ((t.getAlias() != null && t.getAlias().getUnquotedName().equalsIgnoreCase(name)) || t.getUnquotedName().equalsIgnoreCase(name)) {
                return tables.get(i);
            }
        }
        return null;
    }

    private static void fromItem(FromItem item, List<Table> from, List<SqlInfo> inner) {
        if (item instanceof Table t) {
            from.add(t);
        } else if (item instanceof ParenthesedSelect ps) {
            inner.add(analyze(ps, inner));
        } else if (item instanceof ParenthesedFromItem pf) {
            fromItem(pf.getFromItem(), from, inner);
            if (pf.getJoins() != null) {
                pf.getJoins().forEach(j -> fromItem(j.getRightItem(), from, inner));
            }
        }
    }

    /**
     * Collects the columns and the sub-selects of an expression.
     */
    private static final class Collector extends ExpressionVisitorAdapter<Void> {
        private final List<Column> columns = new ArrayList<>();
        private final List<net.sf.jsqlparser.statement.select.Select> selects = new ArrayList<>();

        @Override
        public <S> Void visit(Column column, S context) {
            columns.add(column);
            return null;
        }

        @Override
        public <S> Void visit(ParenthesedSelect select, S context) {
            selects.add(select);
            return null;
        }
    }
}
