/*
 * Classifies SQL exceptions for one database using a classpath resource at /DbErrors/ plus the
 * database name, where each line holds a key and a category name separated by a comma. The key is
 * matched first against the vendor error code as text and then against the SQL state, and UNKNOWN
 * is the answer when neither matches. A missing resource leaves the table empty, so every
 * exception then maps to UNKNOWN.
 */
package com.jaltenor.fabric.common.io.basic.exception.dbErrorParsers;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.basic.exception.StandardSqlException.ExceptionStandardType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DbErrorParser {
    private final Map<String, ExceptionStandardType> errors = new HashMap<>();
    private final String dbName;

    public DbErrorParser(String dbName) {
        // The name is lowercased only for dbName(); the resource path below uses the name exactly
        // as passed.
        this.dbName = dbName.toLowerCase();
        try (InputStream res = getClass().getResourceAsStream("/DbErrors/" + dbName);
        ) {
            if (null != res) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(res))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Only the first two comma-separated parts are used, and both are trimmed.
                        String[] parts = line.split(",");
                        errors.put(parts[0].trim(), Util.parseEnum(ExceptionStandardType.class, parts[1].trim()));
                    }
                }
            }
        } catch (IOException e) {
            // unreadable resource leaves the mapping as loaded so far
        }
    }

    public String dbName(){
        return dbName;
    }

    public ExceptionStandardType parseStandardType(SQLException sqlException){
        int errorCode = sqlException.getErrorCode();
        // Error code 1 is looked up as the key "1"; if no entry matches, the SQL state string is
        // tried as a key next.
        ExceptionStandardType s = errors.get(String.valueOf(errorCode));
        if (s == null){
            s = errors.get(sqlException.getSQLState());
        }
        return s == null ? ExceptionStandardType.UNKNOWN : s;
    }
}
