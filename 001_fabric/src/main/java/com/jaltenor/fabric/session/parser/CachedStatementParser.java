/*
 * Parses SQL text into Statement objects and keeps the results in an LRU map keyed by the exact
 * query string, so a repeated query returns the earlier Statement instead of being parsed again.
 */
package com.jaltenor.fabric.session.parser;

import com.jaltenor.fabric.common.LRU;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.parser.parser.CCJSqlParserManager;
import com.jaltenor.fabric.parser.statement.Statement;
import com.jaltenor.fabric.session.common.FabricSessionException;

import java.io.StringReader;
import java.util.Map;
import java.util.function.IntSupplier;

//This class keeps a LRU cache of parsed statements so that we are not required to parse them again
public class CachedStatementParser implements StatementParser {

    private static final Log log = Log.a(CachedStatementParser.class);

    private final Map<String, Statement> cache;

    private final CCJSqlParserManager parserManager = new CCJSqlParserManager();

    /**
     * The size limit comes from a supplier, the first callback logs a warning when the limit is
     * reached, and the (key, value) callback does nothing.
     */
    CachedStatementParser(IntSupplier maxSize) {
        this.cache = LRU.create(maxSize,
                () -> log.warn("Parser prepared statement cache has reached the limit. Older entries will be removed from cache."),
                (k, v) -> {
                });
    }

    public int size() {
        return this.cache.size();
    }

    @Override
    public Statement apply(String q) {
        // Strings that differ only in whitespace or case are separate entries, and every caller
        // passing the same text gets the same Statement object back.
        return cache.computeIfAbsent(q, sql -> FabricSessionException.wrap(() -> parserManager.parse(new StringReader(sql))));
    }
}
