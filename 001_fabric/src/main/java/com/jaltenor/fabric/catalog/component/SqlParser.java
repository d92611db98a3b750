/*
 * Turns a text into an SQL component when the text parses as a SELECT statement. A cheap regex
 * test runs first, then the shared parser manager builds a statement tree. Only a Select result is
 * analyzed into a hierarchy whose info is stored with the source. Any other statement, a text that
 * fails the test, or a parse or analysis failure yields an empty Optional.
 */
package com.jaltenor.fabric.catalog.component;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.analyzer.SqlHierarchy;
import com.jaltenor.fabric.parser.analyzer.SqlStatementAnalyzer;
import com.jaltenor.fabric.parser.parser.CCJSqlParserManager;
import com.jaltenor.fabric.parser.statement.Statement;
import com.jaltenor.fabric.parser.statement.select.Select;

import java.io.StringReader;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Parser that looks for structured query language syntax in a textual source.
 */
class SqlParser implements ComponentParser<String> {

    private static final Log LOGGER = Log.a(SqlParser.class);

    /**
     * Has no anchor and is used with find(), so it matches "SELECT" plus whitespace anywhere in
     * the text, in any case.
     */
    private static final Pattern SELECT_PATTERN = Pattern.compile("\\s*SELECT\\s+", Pattern.CASE_INSENSITIVE);
    private static final CCJSqlParserManager PARSER = new CCJSqlParserManager();

    @Override
    public Optional<Component> parse(final String source) {
        // Empty input or text without the keyword skips parsing entirely.
        if (!Util.isEmpty(source) && SELECT_PATTERN.matcher(source).find()) {
            try {
                final Statement s = PARSER.parse(new StringReader(source));
                // Parses that succeed as non-SELECT statements fall through to the empty result.
                if (s instanceof Select) {
                    final SqlStatementAnalyzer ssa = new SqlStatementAnalyzer(s);
                    final SqlHierarchy sqlHierarchy = ssa.getSqlHierarchy();
                    return Optional.of(new SqlComponent(source, sqlHierarchy.sqlInfo()));
                }
            } catch (Exception e) {
                // Failures are logged as a warning with the source and message; the full exception
                // is logged only at debug level.
                LOGGER.warn("Failed to parse SQL {} - {}", source, e.getMessage());
                LOGGER.debug("{}", e);
            }
        }
        return Optional.empty();
    }
}
