package com.jaltenor.internalDb.daoInterface;

import java.util.List;

/**
 * Base of the system DB DAOs: prepares statements and runs them with their parameters, under the
 * settings named by {@link #settingsKey()}.
 */
public abstract class BaseDao {

    protected DaoPreparedStatement<DaoBoundedStatement> prepare(String query) {
        throw new UnsupportedOperationException("gap");
    }

    protected InternalDbResult executePrepared(DaoPreparedStatement<DaoBoundedStatement> statement, List<?> params) {
        throw new UnsupportedOperationException("gap");
    }

    protected abstract DaoSettings.Key settingsKey();

    /**
     * The named-query registry: a query text may be replaced, by name, with the text the system
     * DB understands; otherwise the given default is used.
     */
    public static class Query {

        private Query() {
        }

        /**
         * The registered text for the name, or the default.
         */
        public static String get(String name, String defaultQuery) {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * {@link #get} formatted with the arguments.
         */
        public static String format(String name, String defaultQuery, Object... args) {
            return String.format(get(name, defaultQuery), args);
        }
    }
}
