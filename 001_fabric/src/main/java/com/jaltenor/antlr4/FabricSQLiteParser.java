package com.jaltenor.antlr4;

/**
 * Parses SQLite statement text into a {@link SQLiteStatement}.
 */
public final class FabricSQLiteParser {

    private FabricSQLiteParser() {
    }

    /**
     * Parses the text with a shallow parse, as a regular user.
     */
    public static SQLiteStatement parse(String sql) {
        return parse(sql, false, false);
    }

    /**
     * Parses the text; null when it is not a SQLite statement (then it is taken as a Fabric
     * command). A deep parse also collects the columns, writes and tables of the statement.
     */
    public static SQLiteStatement parse(String sql, boolean deepParse, boolean isSuperUser) {
        throw new UnsupportedOperationException("gap");
    }
}
