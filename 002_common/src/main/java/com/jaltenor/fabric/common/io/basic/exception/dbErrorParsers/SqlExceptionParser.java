/*
 * Classifies a SQLException by picking a per-database parser from a product name and wrapping the
 * result in a StandardSqlException. Matching is by each parser's dbName(), and GENERIC is the
 * fallback when no name matches.
 */
package com.jaltenor.fabric.common.io.basic.exception.dbErrorParsers;

import com.jaltenor.fabric.common.io.basic.exception.StandardSqlException;
import com.jaltenor.fabric.common.io.basic.exception.StandardSqlException.ExceptionStandardType;

import java.sql.SQLException;

public class SqlExceptionParser {

    /**
     * Each parser, and with it its resource table, is built once when the enum is first used.
     */
    private enum DbType {
        ORACLE(new DbErrorParser("oracle")),
        SQLITE(new DbErrorParser("sqlite")),
        MSSQL(new DbErrorParser("microsoft sql server")),
        DB2(new DbErrorParser("db2")),
        POSTGRESQL(new DbErrorParser("postgresql")),
        GENERIC(new GenericDbErrorParser("generic")),
        ;

        private final DbErrorParser dbErrorParser;

        DbType(DbErrorParser dbErrorParser) {
            this.dbErrorParser = dbErrorParser;
        }

        DbErrorParser getDbErrorParser() {
            return dbErrorParser;
        }

        /**
         * Compared case-insensitively, so "PostgreSQL" selects POSTGRESQL; a null or unmatched
         * name gives GENERIC, and since GENERIC reports "unknown" it is also chosen for that name.
         */
        private static DbType parse(String productName) {
            DbType type = GENERIC;
            try {
                for (DbType t : DbType.values()) {
                    if (t.getDbErrorParser().dbName().equalsIgnoreCase(productName)) {
                        type = t;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
            return type;
        }
    }

    public static ExceptionStandardType parseType(SQLException sqe, String productName) {
        return DbType.parse(productName).getDbErrorParser().parseStandardType(sqe);
    }

    /**
     * If building the standard exception fails, the original exception is returned unchanged.
     */
    public static SQLException parse(SQLException sqe, String productName) {
        try {
            return new StandardSqlException(sqe, parseType(sqe, productName));
        } catch (Exception e) {
            return sqe;
        }
    }


}
