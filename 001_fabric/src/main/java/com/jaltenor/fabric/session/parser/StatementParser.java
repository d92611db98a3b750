/*
 * Exposes one process-wide parser choice: the STATEMENT_PARSER setting picks a ParserType, and the
 * static parse method sends every SQL string to that type's single parser instance.
 */
package com.jaltenor.fabric.session.parser;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.Statement;
import com.jaltenor.fabric.session.Fabric;

import java.util.function.Function;

public interface StatementParser extends Function<String, Statement> {

    /**
     * Interface fields are implicitly static and final, so the setting is read once, when the
     * interface is initialized.
     */
    ParserType type = Util.parseEnum(ParserType.class, Fabric.config().STATEMENT_PARSER);

    static Statement parse(String sql) {
        return type.parse(sql);
    }

    enum ParserType {
        SIMPLE(new SimpleStatementParser()),
        /**
         * Both constants build their parser when the enum loads, including the one not selected.
         */
        CACHE(new CachedStatementParser(() -> Fabric.config().PARSER_STATEMENT_CACHE_SIZE));

        StatementParser parser;

        ParserType(StatementParser parser) {
            this.parser = parser;
        }

        Statement parse(String sql) {
            return parser.apply(sql);
        }
    }
}
