/*
 * Turns SQLite text into a SQLiteStatement in stages. A hand-written lexer splits the text into
 * tokens with offsets, a parenthesis depth is computed per token, and the statement kind is read
 * from the leading keywords, past EXPLAIN and any WITH clause. A SELECT from a parenthesized
 * Fabric command returns early with the command text. For kinds JSqlParser handles, a same-length
 * masked copy is parsed on the shared daemon pool, and an Analysis walks the tree to collect
 * tables, WHERE column tests and written values, mapping JSqlParser's line and column positions
 * back to offsets in the original text. Parameter numbers come from the lexer tokens alone, so
 * they exist even when the parse fails.
 */
package com.jaltenor.antlr4;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.HexValue;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.ASTNodeAccess;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.SimpleNode;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;
import net.sf.jsqlparser.util.TablesNamesFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.jaltenor.antlr4.SQLiteType.*;

/**
 * Parses SQLite statement text into a {@link SQLiteStatement}. The kind comes from the leading
 * keywords; tables, WHERE columns and written values come from JSqlParser, run on a copy of the
 * text in which the SQLite-only words it lacks are blanked or swapped at the same length, so
 * every position still points into the original text.
 */
public final class FabricSQLiteParser {

    private static final Log log = Log.a(FabricSQLiteParser.class);
    /**
     * Lower-case names of the Fabric commands and their first words, from the command
     * definitions; used to spot a command wrapped as "SELECT ... FROM (command)".
     */
    private static final Set<String> COMMAND_WORDS = Arrays.stream(CommandDefinition.class.getClasses())
            .map(c -> c.getSimpleName().toLowerCase())
            .flatMap(n -> Stream.of(n, n.split("_")[0]))
            .collect(Collectors.toSet());
    /** The kinds JSqlParser analyzes. */
    private static final Set<SQLiteType> PARSED = EnumSet.of(SELECT_STMT, INSERT_STMT, UPDATE_STMT, UPDATE_STMT_LIMITED,
            DELETE_STMT, DELETE_STMT_LIMITED, CREATE_TABLE_STMT, CREATE_VIRTUAL_TABLE_STMT, CREATE_INDEX_STMT,
            CREATE_VIEW_STMT, DROP_STMT, ALTER_TABLE_STMT);
    /**
     * Keywords that may begin the real statement after a WITH clause; mainKeyword takes the first
     * of them at depth 0, so a SELECT inside a parenthesized CTE body is passed over.
     */
    private static final Set<String> SQL_KINDS = Set.of("SELECT", "VALUES", "INSERT", "REPLACE", "UPDATE", "DELETE");
    /**
     * Conflict resolutions allowed after OR in INSERT OR x and UPDATE OR x; target skips them to
     * reach the table name, and mask blanks them together with the OR.
     */
    private static final Set<String> CONFLICT = Set.of("REPLACE", "IGNORE", "ABORT", "FAIL", "ROLLBACK");
    /** JSqlParser runs on these daemon threads, which bound its parse time. */
    private static final ExecutorService PARSER_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sqlite-statement-parser");
        // Daemon threads never keep the JVM alive, so a parse thread still running after its time
        // bound cannot block shutdown.
        t.setDaemon(true);
        return t;
    });

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private FabricSQLiteParser() {
    }

    /**
     * Parses the text with a shallow parse, as a regular user.
     */
    public static SQLiteStatement parse(String sql) {
        // With deepParse false and isSuperUser false, every parsed kind is still analyzed, because
        // the user is not a superuser; a failure is only logged.
        return parse(sql, false, false);
    }

    /**
     * The number of parameters of the text, as SQLite numbers them (its highest number).
     */
    public static int paramsCount(String sql) {
        // Only the Analysis constructor runs, which fills params with 0-based numbers, so
        // JSqlParser is never called; adding 1 back gives SQLite's count. Example: "a=?3 AND b=?"
        // stores 2 for ?3 and 3 for ? (max 3 plus 1 is 4), so the result is 4; text without
        // placeholders gives 0.
        return new Analysis(sql, lex(sql)).params.values().stream().mapToInt(n -> n + 1).max().orElse(0);
    }

    /**
     * Parses the text; null when it is not a SQLite statement (then it is taken as a Fabric
     * command). Writes are always analyzed, other statements on a deep parse or for a regular
     * user. A deep parse for a regular user throws when the statement can't be analyzed (its
     * tables would escape the security-profile rewrite); otherwise that is left quietly.
     */
    public static SQLiteStatement parse(String sql, boolean deepParse, boolean isSuperUser) {
        if (sql == null) {
            return null;
        }
        List<Tok> t = lex(sql);
        int[] depth = new int[t.size()];
        // depth[i] is the nesting of token i: a ')' is subtracted before storing and a '(' added
        // after, so both parentheses of a pair get the outer depth. Example "f(a)": f 0, ( 0, a 1,
        // ) 0.
        for (int i = 0, d = 0; i < t.size(); i++) {
            d -= t.get(i).is(")") ? 1 : 0;
            depth[i] = d;
            d += t.get(i).is("(") ? 1 : 0;
        }
        // The copy that mask edits in place; keeping every edit the same length keeps JSqlParser's
        // line and column positions valid for the original text.
        char[] masked = sql.toCharArray();
        int first = 0;
        // EXPLAIN and EXPLAIN QUERY PLAN are blanked in the copy and skipped for kind detection,
        // so the inner statement is analyzed while the type reported is EXPLAIN_STMT.
        if (word(t, 0).equals("EXPLAIN")) {
            first = word(t, 1).equals("QUERY") && word(t, 2).equals("PLAN") ? 3 : 1;
            t.subList(0, first).forEach(k -> Arrays.fill(masked, k.start, k.end, ' '));
        }
        int main = mainKeyword(t, first, depth);
        SQLiteType kind = main < 0 ? null : kind(t, main, depth);
        // Empty text, a WITH clause without a statement keyword at depth 0, or an unknown leading
        // keyword all end here with null.
        if (kind == null) {
            return null;
        }
        SQLiteType type = first > 0 ? EXPLAIN_STMT : kind;
        // Only a plain SELECT, not one under EXPLAIN, is checked for a wrapped command.
        if (kind == SELECT_STMT && first == 0) {
            SQLiteStatement wrapped = wrappedCommand(sql, t, depth);
            if (wrapped != null) {
                return wrapped;
            }
        }
        boolean parsed = PARSED.contains(kind);
        // For writes the target table is read from the tokens, so it is known even if JSqlParser
        // fails; a two-element array of nulls lets the first table token decide instead.
        String[] target = parsed && kind.isWrite() ? target(t, main) : new String[2];
        Analysis a = new Analysis(sql, t);
        // A superuser's non-write statement on a shallow parse skips JSqlParser and keeps only the
        // parameter numbers.
        if (parsed && (deepParse || !isSuperUser || kind.isWrite())) {
            mask(t, masked, depth, kind);
            try {
                // Square-bracket quotation lets [name] parse as a quoted identifier, as SQLite
                // allows.
                a.analyze(CCJSqlParserUtil.parse(new String(masked), PARSER_POOL, p -> p.withSquareBracketQuotation(true)));
            } catch (Exception e) {
                if (deepParse && !isSuperUser) {
                    // Only the first line of the parser message is kept, so multi-line diagnostics
                    // do not flood the error text.
                    throw new IllegalArgumentException(String.format("Failed to analyze the statement '%s': %s", sql,
                            String.valueOf(e.getMessage()).split("\n")[0]), e);
                }
                log.debug("statement not analyzed: {}", sql, e);
                // A fresh Analysis drops anything analyze had collected before it threw, keeping
                // only parameter numbers and line starts.
                a = new Analysis(sql, t);
            }
        }
        // A write's target found by target wins; otherwise the first table token, which for most
        // statements is the earliest table in the text, names schema and table, and both are null
        // when no table was found.
        String schema = target[1] != null ? target[0] : a.tokens.isEmpty() ? null : a.tokens.get(0).getSchema();
        String table = target[1] != null ? target[1] : a.tokens.isEmpty() ? null : a.tokens.get(0).getValue();
        // Parameterized WHERE tests are ordered by parameter index, and writes are filtered to
        // those whose value holds a placeholder.
        return new SQLiteStatement(sql, type, schema, table, a.tokens, a.tablesAndSchema, new ArrayList<>(a.selectTables),
                a.selectSchemas, a.where, a.where.stream().filter(c -> c.getParameterInfo() != null)
                .sorted(Comparator.comparingInt(c -> c.getParameterInfo().parameterIndex())).toList(),
                a.writes, a.writes.stream().filter(w -> w.getValueInfo().parameterInfo() != null).toList(), a.implicitWrite, null);
    }

    /**
     * The index of the keyword that decides the kind: the first one, or after a WITH clause the
     * first statement keyword outside parentheses; -1 when there is none.
     */
    private static int mainKeyword(List<Tok> t, int i, int[] depth) {
        if (!word(t, i).equals("WITH")) {
            // Without WITH, the keyword is the first token, provided the text has one.
            return i < t.size() ? i : -1;
        }
        for (int j = i + 1; j < t.size(); j++) {
            // Example "WITH c AS (SELECT 1) DELETE FROM t": the inner SELECT is at depth 1, so
            // DELETE is the keyword found.
            if (depth[j] == 0 && SQL_KINDS.contains(word(t, j))) {
                return j;
            }
        }
        return -1;
    }

    private static SQLiteType kind(List<Tok> t, int i, int[] depth) {
        return switch (word(t, i)) {
            case "SELECT", "VALUES" -> SELECT_STMT;
            case "INSERT", "REPLACE" -> INSERT_STMT;
            // LIMIT or ORDER at depth 0 marks an UPDATE or DELETE as the limited kind.
            case "UPDATE" -> limited(t, i, depth) ? UPDATE_STMT_LIMITED : UPDATE_STMT;
            // DELETE INSTANCE lu.iid is a command
            case "DELETE" -> word(t, i + 1).equals("INSTANCE") ? null : limited(t, i, depth) ? DELETE_STMT_LIMITED : DELETE_STMT;
            // BEGIN and COMMIT count only when plain names follow, so "COMMIT; SELECT 1" is not a
            // transaction statement.
            case "BEGIN" -> words(t, i) ? BEGIN_STMT : null;
            case "COMMIT", "END" -> words(t, i) ? COMMIT_STMT : null;
            // A TO anywhere in the tokens turns ROLLBACK into a savepoint statement, as in
            // "ROLLBACK TO sp".
            case "ROLLBACK" -> !words(t, i) ? null
                    : t.stream().anyMatch(k -> k.is("TO")) ? SAVEPOINT_STMT : ROLLBACK_STMT;
            case "SAVEPOINT" -> SAVEPOINT_STMT;
            case "PRAGMA" -> PRAGMA_STMT;
            case "ATTACH" -> ATTACH_STMT;
            case "DETACH" -> DETACH_STMT;
            case "VACUUM" -> VACUUM_STMT;
            case "ANALYZE" -> ANALYZE_STMT;
            case "REINDEX" -> REINDEX_STMT;
            // TABLE/INDEX/VIEW/TRIGGER only: CREATE USER, DROP LUTYPE, ALTER USER... are commands
            case "CREATE" -> {
                int j = i + 1;
                // Modifiers before the object word are skipped, so "CREATE UNIQUE INDEX" and
                // "CREATE TEMP TRIGGER" reach INDEX and TRIGGER.
                while (Set.of("TEMP", "TEMPORARY", "UNIQUE").contains(word(t, j))) {
                    j++;
                }
                yield switch (word(t, j)) {
                    case "TABLE" -> CREATE_TABLE_STMT;
                    case "VIRTUAL" -> CREATE_VIRTUAL_TABLE_STMT;
                    case "INDEX" -> CREATE_INDEX_STMT;
                    case "VIEW" -> CREATE_VIEW_STMT;
                    case "TRIGGER" -> CREATE_TRIGGER_STMT;
                    default -> null;
                };
            }
            // DROP of any other object word, as the comment above notes for commands, is left as a
            // Fabric command.
            case "DROP" -> Set.of("TABLE", "INDEX", "VIEW", "TRIGGER").contains(word(t, i + 1)) ? DROP_STMT : null;
            case "ALTER" -> word(t, i + 1).equals("TABLE") ? ALTER_TABLE_STMT : null;
            // RELEASE [SAVEPOINT] x is left to the Fabric RELEASE command, like any other text
            default -> null;
        };
    }

    /**
     * True when an update or delete has its own ORDER BY or LIMIT.
     */
    private static boolean limited(List<Tok> t, int i, int[] depth) {
        for (int j = i + 1; j < t.size(); j++) {
            // Depth 0 ignores a LIMIT inside a subquery: "DELETE FROM t WHERE id IN (SELECT id
            // FROM t LIMIT 1)" stays DELETE_STMT.
            if (depth[j] == 0 && (t.get(j).is("LIMIT") || t.get(j).is("ORDER"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when only names follow the keyword (a transaction statement), up to a final ';'.
     */
    private static boolean words(List<Tok> t, int i) {
        for (int j = i + 1; j < t.size(); j++) {
            Tok k = t.get(j);
            // Only words and quoted names may follow, and ';' only as the last token; "BEGIN
            // IMMEDIATE TRANSACTION;" passes.
            if (k.kind != 'w' && k.kind != 'q' && !(k.is(";") && j == t.size() - 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Schema and table written after INSERT [OR x] INTO, REPLACE INTO, UPDATE [OR x] or DELETE FROM.
     */
    private static String[] target(List<Tok> t, int main) {
        int j = main + 1;
        // Example "INSERT OR REPLACE INTO main.t": OR, REPLACE and INTO are skipped and j stops on
        // main.
        while (Set.of("OR", "INTO", "FROM").contains(word(t, j)) || CONFLICT.contains(word(t, j))) {
            j++;
        }
        // When the next token is not a name, or there is none, both parts stay null.
        if (j >= t.size() || t.get(j).kind != 'w' && t.get(j).kind != 'q') {
            return new String[2];
        }
        boolean dotted = j + 2 < t.size() && t.get(j + 1).is(".");
        // The example above gives {"main", "t"}; an unqualified name gives {null, name}.
        return dotted ? new String[]{unquote(t.get(j).text), unquote(t.get(j + 2).text)} : new String[]{null, unquote(t.get(j).text)};
    }

    /**
     * A select from a Fabric command in parentheses, "SELECT ... FROM (command) [[AS] name] ...":
     * the command text is kept and the table is the name given to it ("" when none).
     */
    private static SQLiteStatement wrappedCommand(String sql, List<Tok> t, int[] depth) {
        for (int j = 0; j + 2 < t.size(); j++) {
            // A match needs FROM at depth 0, then '(', then an unquoted word from COMMAND_WORDS
            // compared in lower case.
            if (depth[j] != 0 || !t.get(j).is("FROM") || !t.get(j + 1).is("(")
                    || !COMMAND_WORDS.contains(t.get(j + 2).text.toLowerCase()) || t.get(j + 2).kind != 'w') {
                continue;
            }
            int close = j + 2;
            // The matching ')' has the same outer depth as FROM, here 0; with no such ')' the text
            // is not taken as a wrapped command at all.
            while (close < t.size() && !(t.get(close).is(")") && depth[close] == 0)) {
                close++;
            }
            if (close == t.size()) {
                return null;
            }
            // The command text is the raw text between the parentheses, trimmed, including any
            // comments inside.
            String cmd = sql.substring(t.get(j + 1).end, t.get(close).start).trim();
            int alias = word(t, close + 1).equals("AS") ? close + 2 : close + 1;
            // After AS any name is the alias; without AS a word that starts a clause is not one,
            // and a quoted name always is. Example "FROM (cmd) WHERE a=1" gives "", "FROM (cmd) x"
            // gives "x".
            boolean named = alias < t.size() && (t.get(alias).kind == 'q' || t.get(alias).kind == 'w' && (alias > close + 1
                    || !Set.of("WHERE", "GROUP", "ORDER", "LIMIT", "UNION", "EXCEPT", "INTERSECT", "JOIN", "LEFT", "INNER",
                    "CROSS", "NATURAL", "HAVING", "WINDOW", "RIGHT", "FULL").contains(word(t, alias))));
            return new SQLiteStatement(sql, SELECT_STMT, null, named ? unquote(t.get(alias).text) : "", List.of(), List.of(),
                    List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), false, cmd);
        }
        return null;
    }

    /**
     * Blanks or swaps, at the same length, the SQLite words JSqlParser lacks: INSERT/UPDATE OR x,
     * REPLACE INTO, GLOB, ==, IS [NOT] value, INDEXED BY x, NOT INDEXED, WITHOUT ROWID, STRICT.
     */
    private static void mask(List<Tok> t, char[] m, int[] depth, SQLiteType kind) {
        for (int j = 0; j < t.size(); j++) {
            Tok k = t.get(j);
            String w = word(t, j);
            // Example "INSERT OR REPLACE INTO t": OR and REPLACE are blanked, and ++j skips
            // REPLACE so the REPLACE INTO case below cannot rewrite it again.
            if (w.equals("OR") && j > 0 && Set.of("INSERT", "UPDATE").contains(word(t, j - 1)) && CONFLICT.contains(word(t, j + 1))) {
                blank(m, t, j, ++j);
            } else if (w.equals("REPLACE") && word(t, j + 1).equals("INTO")) {
                "INSERT ".getChars(0, 7, m, k.start);
            } else if (w.equals("GLOB")) {
                "LIKE".getChars(0, 4, m, k.start);
            } else if (k.is("=") && j > 0 && t.get(j - 1).is("=") && t.get(j - 1).end == k.start) {
                // Only an '=' touching the previous '=' is blanked, so "==" becomes "= " while "=
                // =" is left alone.
                blank(m, t, j, j);
            } else if (w.equals("IS")) {
                // Example "a IS 5" becomes "a =  5" and "a IS NOT 5" becomes "a <>     5"; IS
                // NULL, IS TRUE, IS DISTINCT and the like are left for JSqlParser.
                int v = word(t, j + 1).equals("NOT") ? j + 2 : j + 1;
                if (!Set.of("NULL", "DISTINCT", "TRUE", "FALSE", "UNKNOWN").contains(word(t, v))) {
                    (v == j + 2 ? "<>" : "= ").getChars(0, 2, m, k.start);
                    blank(m, t, j + 1, v - 1);
                }
            } else if (w.equals("INDEXED")) {
                boolean by = word(t, j + 1).equals("BY");
                // "INDEXED BY i" blanks INDEXED, BY and the index name; "NOT INDEXED" blanks NOT
                // and INDEXED.
                blank(m, t, by ? j : j - 1, by ? j + 2 : j);
            } else if (kind == CREATE_TABLE_STMT && depth[j] == 0 && (w.equals("WITHOUT") || w.equals("STRICT"))) {
                // A comma before the option is blanked too, so ") STRICT, WITHOUT ROWID" loses
                // both options and the comma between them.
                blank(m, t, t.get(j - 1).is(",") ? j - 1 : j, w.equals("WITHOUT") ? j + 1 : j);
            }
        }
    }

    private static void blank(char[] m, List<Tok> t, int from, int to) {
        // The range is inclusive and clamped at both ends; from greater than to blanks nothing.
        for (int j = Math.max(from, 0); j <= to && j < t.size(); j++) {
            Arrays.fill(m, t.get(j).start, t.get(j).end, ' ');
        }
    }

    /**
     * The upper-cased word at the index; "" when it is not a plain word.
     */
    private static String word(List<Tok> t, int i) {
        // Only 'w' tokens qualify, so a quoted name or a string that spells a keyword never
        // matches.
        return i >= 0 && i < t.size() && t.get(i).kind == 'w' ? t.get(i).text.toUpperCase() : "";
    }

    /**
     * A name without its quotes ("x", `x`, [x], 'x'), embedded doubled quotes made single.
     */
    static String unquote(String s) {
        // Null or a single character comes back unchanged.
        if (s == null || s.length() < 2) {
            return s;
        }
        char c = s.charAt(0);
        char e = s.charAt(s.length() - 1);
        // Bracketed names are not unescaped, matching the lexer, which never treats "]]" as an
        // escape.
        if (c == '[' && e == ']') {
            return s.substring(1, s.length() - 1);
        }
        if ((c == '"' || c == '`' || c == '\'') && e == c) {
            // Example "a""b" in double quotes gives a"b.
            return s.substring(1, s.length() - 1).replace("" + c + c, "" + c);
        }
        return s;
    }

    /**
     * A token of the text: kind w word, q quoted name, s string, n number, p parameter, o other.
     */
    private record Tok(int start, int end, char kind, String text) {
        boolean is(String s) {
            // Only words and other characters compare, so quoted text never equals a keyword.
            return (kind == 'w' || kind == 'o') && text.equalsIgnoreCase(s);
        }
    }

    /**
     * Splits SQLite text into tokens, skipping blanks and comments.
     */
    private static List<Tok> lex(String s) {
        List<Tok> toks = new ArrayList<>();
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            int st = i;
            char kind;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (s.startsWith("--", i)) {
                // A line comment ends at its newline, which the next pass skips as whitespace;
                // without a newline it runs to the end.
                i = s.indexOf('\n', i) < 0 ? n : s.indexOf('\n', i);
                continue;
            } else if (s.startsWith("/*", i)) {
                // An unclosed block comment swallows the rest of the text.
                i = s.indexOf("*/", i + 2) < 0 ? n : s.indexOf("*/", i + 2) + 2;
                continue;
            } else if (c == '\'' || c == '"' || c == '`' || c == '[') {
                char close = c == '[' ? ']' : c;
                for (i++; i < n; i++) {
                    if (s.charAt(i) == close) {
                        // A doubled closing quote is an escape, so 'it''s' is one token; for ']'
                        // the first one always closes.
                        if (close != ']' && i + 1 < n && s.charAt(i + 1) == close) {
                            i++;
                            continue;
                        }
                        break;
                    }
                }
                // The token takes the closing quote; an unclosed quote runs to the end without
                // passing it.
                i = Math.min(i + 1, n);
                kind = c == '\'' ? 's' : 'q';
            } else if (c == '?') {
                // A bare ? or ? with digits, such as ?12.
                for (i++; i < n && Character.isDigit(s.charAt(i)); i++) ;
                kind = 'p';
            } else if ((c == ':' || c == '@' || c == '$') && i + 1 < n && (Character.isLetterOrDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '_')) {
                for (i++; i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'); i++) ;
                kind = 'p';
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
                // Letters allow hex like 0x1F, and a sign right after e or E keeps 1.5e-3 as one
                // token.
                for (i++; i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.'
                        || (s.charAt(i) == '+' || s.charAt(i) == '-') && (s.charAt(i - 1) == 'e' || s.charAt(i - 1) == 'E')); i++) ;
                kind = 'n';
            } else if (Character.isLetter(c) || c == '_' || c > 127) {
                // Words may hold digits, '_', '$' and non-ASCII characters after the first
                // character.
                for (i++; i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$' || s.charAt(i) > 127); i++) ;
                kind = 'w';
            } else {
                // Every other character is its own token, so "==" and "<=" each give two tokens.
                i++;
                kind = 'o';
            }
            toks.add(new Tok(st, i, kind, s.substring(st, i)));
        }
        return toks;
    }

    /**
     * What JSqlParser's tree tells of one statement, with positions mapped back to the text.
     */
    private static final class Analysis {
        private final String sql;
        /**
         * Offset where each line starts; a lone \r, a \n, and a \r\n pair counted once at its \n
         * each begin a line.
         */
        private final List<Integer> lineStarts = new ArrayList<>(List.of(0));
        /** 0-based SQLite parameter number by the text offset of its placeholder. */
        private final Map<Integer, Integer> params = new HashMap<>();
        /**
         * Lower-cased table names and aliases to their Table; the first table with a name is kept,
         * and a later alias overrides it.
         */
        private final Map<String, Table> byName = new HashMap<>();
        private final List<TableToken> tokens = new ArrayList<>();
        private final Set<String> tablesAndSchema = new LinkedHashSet<>();
        private final Set<String> selectTables = new LinkedHashSet<>();
        private final Set<String> selectSchemas = new LinkedHashSet<>();
        private final List<SQLiteStatement.ColumnInfo> where = new ArrayList<>();
        private final List<SQLiteStatement.WriteInfo> writes = new ArrayList<>();
        /**
         * True for an INSERT with a source but no column list, whose values fill columns in table
         * order.
         */
        private boolean implicitWrite;

        Analysis(String sql, List<Tok> t) {
            this.sql = sql;
            for (int i = 0; i < sql.length(); i++) {
                char c = sql.charAt(i);
                if (c == '\n' || c == '\r' && (i + 1 >= sql.length() || sql.charAt(i + 1) != '\n')) {
                    lineStarts.add(i + 1);
                }
            }
            // SQLite numbering: ? takes the next number, ?N is N, a name keeps its first number
            Map<String, Integer> named = new HashMap<>();
            int max = 0;
            for (Tok k : t) {
                if (k.kind == 'p') {
                    // Example ":a, ?, :a" gives 1, 2, 1, stored as 0, 1, 0; "?5, ?" gives 5 then
                    // 6.
                    int n = k.text.equals("?") ? max + 1 : k.text.charAt(0) == '?' ? Integer.parseInt(k.text.substring(1))
                            : named.getOrDefault(k.text, max + 1);
                    named.putIfAbsent(k.text, n);
                    max = Math.max(max, n);
                    params.put(k.start, n - 1);
                }
            }
        }

        void analyze(Statement st) {
            // Keyed by identity, so each Table node is kept even when two nodes compare equal.
            Map<Table, String> seen = new IdentityHashMap<>();
            TablesNamesFinder<Void> finder = new TablesNamesFinder<>() {
                @Override
                protected String extractTableName(Table table) {
                    String name = super.extractTableName(table);
                    seen.put(table, name);
                    return name;
                }
            };
            Set<String> names = Set.of();
            try {
                // When the finder rejects the statement with UnsupportedOperationException, only a
                // CREATE INDEX gets its table, added directly.
                names = finder.getTables(st);
            } catch (UnsupportedOperationException e) {
                if (st instanceof CreateIndex ci) {
                    addTable(ci.getTable());
                }
            }
            // DROP INDEX or DROP TRIGGER names no table, so none is recorded for them.
            boolean dropOther = st instanceof Drop d && !Set.of("TABLE", "VIEW").contains(d.getType().toUpperCase());
            for (Map.Entry<Table, String> e : seen.entrySet().stream()
                    .sorted(Comparator.comparingInt(e -> position(e.getKey().getASTNode(), e.getKey().getName())[0])).toList()) {
                // Only names in the finder's result are added.
                if (names.contains(e.getValue()) && !dropOther) {
                    addTable(e.getKey());
                }
            }
            if (st instanceof Insert ins) {
                implicitWrite = ins.getColumns() == null && ins.getSelect() != null;
                if (ins.getSelect() instanceof Values v) {
                    ExpressionList<?> rows = v.getExpressions();
                    // A multi-row VALUES is a list of row lists, while a single row is itself the
                    // value list; allMatch tells the two apart.
                    List<?> rowList = rows.stream().allMatch(r -> r instanceof ExpressionList) ? rows : List.of(rows);
                    for (Object row : rowList) {
                        List<?> values = (List<?>) row;
                        for (int i = 0; i < values.size(); i++) {
                            // Example "INSERT INTO t(a,b) VALUES (?,1)" gives a write of a with
                            // parameter 0 and b with "1"; without a column list the name is null.
                            write(ins.getColumns() != null && i < ins.getColumns().size() ? ins.getColumns().get(i) : null, (Expression) values.get(i));
                        }
                    }
                }
                if (ins.getConflictAction() != null && ins.getConflictAction().getUpdateSets() != null) {
                    // The SET pairs of an ON CONFLICT update are recorded as writes as well.
                    ins.getConflictAction().getUpdateSets().forEach(this::write);
                }
            } else if (st instanceof Update upd) {
                upd.getUpdateSets().forEach(this::write);
                where(upd.getWhere());
            } else if (st instanceof Delete del) {
                where(del.getWhere());
            } else if (st instanceof Select sel) {
                whereOf(sel);
            }
        }

        private void whereOf(Select sel) {
            if (sel instanceof PlainSelect ps) {
                where(ps.getWhere());
            } else if (sel instanceof SetOperationList sol) {
                // Each branch of a UNION, EXCEPT or INTERSECT and each parenthesized select adds
                // its own WHERE tests; other select forms add none.
                sol.getSelects().forEach(this::whereOf);
            } else if (sel instanceof ParenthesedSelect p) {
                whereOf(p.getSelect());
            }
        }

        private void addTable(Table t) {
            String schema = unquote(t.getSchemaName());
            String name = unquote(t.getName());
            // The table name's own token is searched, so in "main.t" the offset is that of t.
            int[] pos = position(t.getASTNode(), t.getName());
            if (pos[0] >= 0) {
                tokens.add(new TableToken(schema, name, pos[0], pos[1]));
            } else {
                // A table without a position still joins the name sets below; only its token is
                // missing.
                log.warn("no position for table {} in: {}", name, sql);
            }
            tablesAndSchema.add(schema == null ? name : schema + "." + name);
            selectTables.add(name.toLowerCase());
            if (schema != null) {
                selectSchemas.add(schema);
            }
            byName.putIfAbsent(name.toLowerCase(), t);
            if (t.getAlias() != null) {
                byName.put(unquote(t.getAlias().getName()).toLowerCase(), t);
            }
        }

        /**
         * Start and end offsets in the text of the node's last token with the given image, or of
         * its first token when no image is given; {-1, -1} when not found.
         */
        private int[] position(SimpleNode node, String image) {
            int[] pos = {-1, -1};
            if (node == null) {
                return pos;
            }
            // Tokens are walked from the node's first to its last; JSqlParser lines and columns
            // are 1-based, turned into offsets through lineStarts.
            for (Token k = node.jjtGetFirstToken(); k != null; k = k == node.jjtGetLastToken() ? null : k.next) {
                int start = k.beginLine - 1 < lineStarts.size() ? lineStarts.get(k.beginLine - 1) + k.beginColumn - 1 : -1;
                // The startsWith check rejects a computed offset that does not hold the token's
                // text; with an image the loop goes on, so the last match wins, as for t in "t.t".
                if ((image == null || k.image.equals(image)) && start >= 0 && sql.startsWith(k.image, start)) {
                    pos = new int[]{start, start + k.image.length()};
                    if (image == null) {
                        break;
                    }
                }
            }
            return pos;
        }

        private void write(UpdateSet set) {
            for (int i = 0; i < set.getColumns().size(); i++) {
                // "(a,b) = (?,?)" pairs columns and values by index; when the counts differ, as
                // with "(a,b) = (SELECT ...)", each column gets the whole value list.
                write(set.getColumns().get(i), set.getValues().size() == set.getColumns().size() ? set.getValue(i) : set.getValues());
            }
        }

        /**
         * One write per placeholder in the value, or one with the value's text when it has none.
         */
        private void write(Column column, Expression value) {
            String name = column == null ? null : unquote(column.getColumnName());
            List<Integer> found = new ArrayList<>();
            // The adapter reaches nested expressions too, so "a = ? + ?" yields two writes of a,
            // each with the full text and one parameter index.
            value.accept(new ExpressionVisitorAdapter<Void>() {
                @Override
                public <S> Void visit(JdbcParameter p, S context) {
                    found.add(index(p));
                    return null;
                }

                @Override
                public <S> Void visit(JdbcNamedParameter p, S context) {
                    found.add(index(p));
                    return null;
                }
            }, null);
            if (found.isEmpty()) {
                writes.add(new SQLiteStatement.WriteInfo(name, new SQLiteStatement.ValueInfo(text(value), null)));
            }
            found.forEach(i -> writes.add(new SQLiteStatement.WriteInfo(name,
                    new SQLiteStatement.ValueInfo(text(value), new SQLiteStatement.ParameterInfo(i)))));
        }

        private int index(Expression p) {
            // The placeholder's first token gives its offset, which keys the numbers from the
            // constructor.
            int[] pos = position(((ASTNodeAccess) p).getASTNode(), null);
            Integer i = params.get(pos[0]);
            // Without an offset match, a ?N placeholder falls back to its own number minus 1, and
            // anything else to -1.
            return i != null ? i : p instanceof JdbcParameter j && j.getIndex() != null ? j.getIndex() - 1 : -1;
        }

        /**
         * Collects the column-to-value tests joined by AND/OR: comparisons, LIKE, IN lists, BETWEEN.
         */
        private void where(Expression e) {
            // Tests under OR count like those under AND; NOT and other forms are skipped.
            if (e instanceof AndExpression || e instanceof OrExpression) {
                where(((BinaryExpression) e).getLeftExpression());
                where(((BinaryExpression) e).getRightExpression());
            } else if (e instanceof ParenthesedExpressionList<?> p && p.size() == 1) {
                where(p.get(0));
            } else if (e instanceof ComparisonOperator c) {
                // Only comparisons may be flipped; a LIKE pattern and IN or BETWEEN values must
                // stay on the right.
                test(c.getLeftExpression(), c.getStringExpression(), c.getRightExpression(), true);
            } else if (e instanceof LikeExpression l) {
                test(l.getLeftExpression(), (l.isNot() ? "NOT " : "") + l.getStringExpression(), l.getRightExpression(), false);
            } else if (e instanceof InExpression in && in.getRightExpression() instanceof BinaryExpression b
                    && (b instanceof AndExpression || b instanceof OrExpression)) {
                // JSqlParser 5.3 reads "a IN (..) AND x" as "a IN ((..) AND x)": the list is the leftmost operand
                where(new InExpression(in.getLeftExpression(), b.getLeftExpression()).withNot(in.isNot()));
                where(b.getRightExpression());
            } else if (e instanceof InExpression in && !in.isNot() && in.getRightExpression() instanceof ExpressionList<?> list) {
                // Example "a IN (?, 2)" gives two IN tests; NOT IN and NOT BETWEEN are not
                // recorded.
                list.forEach(v -> test(in.getLeftExpression(), "IN", v, false));
            } else if (e instanceof Between b && !b.isNot()) {
                // BETWEEN yields one test for each bound, both with the operator BETWEEN.
                test(b.getLeftExpression(), "BETWEEN", b.getBetweenExpressionStart(), false);
                test(b.getLeftExpression(), "BETWEEN", b.getBetweenExpressionEnd(), false);
            }
        }

        private void test(Expression left, String op, Expression right, boolean flip) {
            // Example "5 < a" is recorded as "a > 5"; the inner call passes false so it cannot
            // flip back.
            if (flip && right instanceof Column && isValue(left)) {
                test(right, switch (op) {
                    case "<" -> ">";
                    case ">" -> "<";
                    case "<=" -> ">=";
                    case ">=" -> "<=";
                    default -> op;
                }, left, false);
            } else if (left instanceof Column c && isValue(right)) {
                String schema = null;
                String table = null;
                Table named = c.getTable() == null || c.getTable().getName() == null ? null : c.getTable();
                // A qualified column resolves its table or alias through byName; an unqualified
                // one resolves only when exactly one table was seen.
                Table found = named != null ? byName.get(unquote(named.getName()).toLowerCase())
                        : selectTables.size() == 1 ? byName.get(selectTables.iterator().next()) : null;
                if (found != null) {
                    schema = unquote(found.getSchemaName());
                    table = unquote(found.getName()).toLowerCase();
                } else if (named != null) {
                    schema = unquote(named.getSchemaName());
                    table = unquote(named.getName()).toLowerCase();
                }
                // A placeholder's value is its printed form, such as ? or :a; a literal gives its
                // value.
                boolean param = right instanceof JdbcParameter || right instanceof JdbcNamedParameter;
                where.add(new SQLiteStatement.ColumnInfo(schema, table, unquote(c.getColumnName()), op,
                        param ? right.toString() : text(right), param ? new SQLiteStatement.ParameterInfo(index(right)) : null));
            }
        }

        private static boolean isValue(Expression e) {
            // A sign is allowed around a value, so "-5" and "-?" count.
            return e instanceof JdbcParameter || e instanceof JdbcNamedParameter || e instanceof StringValue
                    || e instanceof LongValue || e instanceof DoubleValue || e instanceof HexValue || e instanceof NullValue
                    || e instanceof SignedExpression s && isValue(s.getExpression());
        }

        /**
         * A literal's value (a string without its quotes), else the expression's text.
         */
        private static String text(Expression e) {
            // Other values, such as a signed number, use JSqlParser's printed form, so -5 gives
            // "-5".
            return e instanceof StringValue s ? s.getNotExcapedValue() : e.toString();
        }
    }
}
