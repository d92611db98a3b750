/*
 * Classifies SQL text for the database proxy using case-insensitive regular expressions matched
 * against the whole string. parse separates SET_QUERY from FORWARD. For SET queries, SetType then
 * distinguishes a Fabric proxy SET, a reset built from Options.DEFAULT and an ordinary database
 * SET, and FabricSetType separates a proxy-off command from an empty proxy SET. Callers apply
 * these checks in that order, so the nested parsers only ever see text that already passed the
 * outer test.
 */
package com.jaltenor.fabric.DbProxy;

import com.jaltenor.fabric.session.Options;

import java.util.regex.Pattern;

public enum ProxyOperation {
    /**
     * Execution as set query
     */
    SET_QUERY,
    /**
     * Forward execution directly to database
     */
    FORWARD;

    /**
     * Option name after set and one or more spaces, followed by anything, so this is a prefix test
     * on the command.
     */
    private static final Pattern SET_STRING_REGEX = Pattern.compile("^(?i)(\\s*set +" + Options.DB_PROXY + ").*$");
    /**
     * Option name, one separator character, optional single or double quotes around off, then
     * optional trailing semicolons and whitespace.
     */
    private static final Pattern SET_OFF_STRING_REGEX = Pattern.compile("(?i)\\s*(set +" + Options.DB_PROXY + "[=|\\s]'{0,1}\"{0,1}\\s*off'{0,1}\"{0,1}\\s*)\\s*;*\\s*");
    /**
     * Only the option name, followed by nothing but whitespace and semicolons, as in "set
     * <option>;".
     */
    private static final Pattern SET_EMPTY_STRING_REGEX = Pattern.compile("^(?i)(\\s*set +" + Options.DB_PROXY + ")\\s*;*\\s*$");
    private static final Pattern SET_DEFAULT_STRING_REGEX = Pattern.compile("(?i)\\s*(set +" + Options.DEFAULT + ")\\s*;*\\s*");

    /**
     * The space after set is required, so "settings x" and a bare "set" both parse as FORWARD.
     */
    private static final Pattern SET_QUERY_REGEX = Pattern.compile("(?i)\\s*set .*$");

    public enum SetType {
        RESET_SESSION, FABRIC_SET_COMMAND, DB_SET;

        static SetType parse(String input) {
            // Fabric SET is tested first, so text matching the DB_PROXY pattern is never treated
            // as a reset.
            if (ProxyOperation.isFabricSetCmd(input)) {
                return SetType.FABRIC_SET_COMMAND;
            } else if (ProxyOperation.isResetSession(input)) {
                return SetType.RESET_SESSION;
            } else {
                return SetType.DB_SET;
            }
        }
    }

    public enum FabricSetType {
        EMPTY_SET, DB_PROXY_OFF, UNKNOWN;

        static FabricSetType parse(String input) {
            // Proxy-off is checked before the empty form; any other text after the option, such as
            // a value other than off, yields UNKNOWN.
            if (ProxyOperation.isProxyOffCmd(input)) {
                return DB_PROXY_OFF;
            } else if (ProxyOperation.isFabricEmptySetCmd(input)) {
                return EMPTY_SET;
            } else {
                return UNKNOWN;
            }
        }

    }

    static ProxyOperation parse(final String input) {
        if (isSetQuery(input)) {
            return SET_QUERY;
        } else {
            return FORWARD;
        }
    }

    static boolean isSetQuery(String query) {
        return SET_QUERY_REGEX.matcher(query).matches();
    }

    static boolean isFabricSetCmd(String cmd) {
        return SET_STRING_REGEX.matcher(cmd).matches();
    }

    static boolean isFabricEmptySetCmd(String cmd) {
        return SET_EMPTY_STRING_REGEX.matcher(cmd).matches();
    }

    static boolean isProxyOffCmd(String cmd) {
        return SET_OFF_STRING_REGEX.matcher(cmd).matches();
    }

    static boolean isResetSession(String cmd) {
        return SET_DEFAULT_STRING_REGEX.matcher(cmd).matches();
    }
}
