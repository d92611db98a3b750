package com.jaltenor.internalDb.daoInterface;

import com.jaltenor.internalDb.InternalDb;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Properties;

/**
 * Base of the system DB DAOs: prepares statements and runs them with their parameters, under the
 * settings named by {@link #settingsKey()}.
 */
public abstract class BaseDao {

    protected DaoPreparedStatement<DaoBoundedStatement> prepare(String query) {
        return InternalDb.instance.daoInterfaceImpl().prepare(query);
    }

    protected InternalDbResult executePrepared(DaoPreparedStatement<DaoBoundedStatement> statement, List<?> params) {
        return InternalDb.instance.execute(((InternalDb.Prepared) statement).query(), params);
    }

    protected abstract DaoSettings.Key settingsKey();

    /**
     * The named-query registry: a query text may be replaced, by name, with the text the system
     * DB understands; otherwise the given default is used.
     */
    public static class Query {

        private static final Properties queries = new Properties();

        static {
            try (InputStream in = Query.class.getResourceAsStream("/internalDb/queries.properties")) {
                if (in != null) {
                    queries.load(in);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private Query() {
        }

        /**
         * The registered text for the name, from the resource /internalDb/queries.properties, or
         * the default.
         */
        public static String get(String name, String defaultQuery) {
            return queries.getProperty(name, defaultQuery);
        }

        /**
         * {@link #get} formatted with the arguments.
         */
        public static String format(String name, String defaultQuery, Object... args) {
            return String.format(get(name, defaultQuery), args);
        }
    }
}
