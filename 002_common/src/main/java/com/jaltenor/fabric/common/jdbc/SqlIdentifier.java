/*
 * Decides whether a name must be quoted in SQL for one connection's database, using the quote
 * string and extra keywords its metadata reports. get reads that metadata once, and quoteIfNeeded
 * then reads only the fixed quote and keyword set.
 */
package com.jaltenor.fabric.common.jdbc;

import com.jaltenor.fabric.common.Util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Quotes identifiers for one connection's database: a plain name that is not a keyword stays as
 * it is; any other name is quoted with the database's quote string, inner quotes doubled.
 */
public class SqlIdentifier {
    private static final Pattern PLAIN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final String STANDARD_KEYWORDS = "ADD,ALL,ALTER,AND,ANY,AS,ASC,BETWEEN,BY,CASE,CAST,CHECK,COLUMN,CONSTRAINT,CREATE,CROSS,"
            + "CURRENT,DEFAULT,DELETE,DESC,DISTINCT,DROP,ELSE,END,ESCAPE,EXCEPT,EXISTS,FOR,FOREIGN,FROM,FULL,GROUP,HAVING,IN,INDEX,"
            + "INNER,INSERT,INTERSECT,INTO,IS,JOIN,KEY,LEFT,LIKE,LIMIT,NOT,NULL,OF,OFFSET,ON,OR,ORDER,OUTER,PRIMARY,REFERENCES,"
            + "RIGHT,ROW,SELECT,SET,TABLE,THEN,TO,UNION,UNIQUE,UPDATE,USING,VALUES,WHEN,WHERE,WITH";

    private final String quote;
    private final Set<String> keywords = new HashSet<>();

    private SqlIdentifier(String quote, String databaseKeywords) {
        // An empty or blank quote string falls back to a double quote, so quoting never wraps a
        // name in empty text.
        this.quote = Util.isEmpty(quote) || quote.isBlank() ? "\"" : quote;
        for (String k : (STANDARD_KEYWORDS + "," + Util.def(databaseKeywords, "")).split(",")) {
            keywords.add(k.trim().toUpperCase(Locale.ROOT));
        }
    }

    public static SqlIdentifier get(Connection connection) {
        return Util.rte(() -> {
            DatabaseMetaData metaData = connection.getMetaData();
            return new SqlIdentifier(metaData.getIdentifierQuoteString(), metaData.getSQLKeywords());
        });
    }

    public String quoteIfNeeded(String identifier) {
        // Null names and names already wrapped in quotes pass through unchanged; the length check
        // stops a lone quote character from counting as wrapped.
        if (identifier == null || identifier.startsWith(quote) && identifier.endsWith(quote) && identifier.length() > 1) {
            return identifier;
        }
        // Keywords are compared upper-cased in Locale.ROOT, so select is quoted just like SELECT.
        if (PLAIN.matcher(identifier).matches() && !keywords.contains(identifier.toUpperCase(Locale.ROOT))) {
            return identifier;
        }
        // Inner quotes are doubled, so my"col becomes "my""col", and an empty name becomes two
        // quote characters.
        return quote + identifier.replace(quote, quote + quote) + quote;
    }
}
