package com.jaltenor.fabric.parser.parser;

import com.jaltenor.fabric.parser.JSQLParserException;
import com.jaltenor.fabric.parser.statement.Statement;
import com.jaltenor.fabric.parser.statement.select.Select;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;

/**
 * Entry point of the statement parser: reads Fabric commands (see {@link CommandGrammar}) and SQL
 * SELECT statements (through JSqlParser).
 */
public class CCJSqlParserManager {

    private static final Pattern SQL_START = Pattern.compile("\\s*\\(*\\s*(SELECT|WITH|VALUES)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Parses one statement from the text. A command gives a ParserPreparedStatement, a SELECT a
     * {@link Select}; anything else is an error naming the commands that look like it.
     */
    public Statement parse(Reader statementReader) throws JSQLParserException {
        String text = read(statementReader);
        if (!SQL_START.matcher(text).lookingAt()) {
            Statement command = CommandGrammar.parse(text);
            if (command != null) {
                return command;
            }
        }
        net.sf.jsqlparser.statement.Statement sql;
        try {
            sql = CCJSqlParserUtil.parse(text);
        } catch (net.sf.jsqlparser.JSQLParserException | RuntimeException e) {
            if (SQL_START.matcher(text).lookingAt()) {
                throw new JSQLParserException("Invalid SQL: " + e.getMessage(), e);
            }
            throw CommandGrammar.unknown(text, List.of());
        }
        if (sql instanceof net.sf.jsqlparser.statement.select.Select select) {
            return Select.of(select, CommandGrammar.paramsCount(text));
        }
        throw CommandGrammar.unknown(text, List.of());
    }

    private static String read(Reader reader) throws JSQLParserException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        try {
            for (int n = reader.read(buf); n >= 0; n = reader.read(buf)) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            throw new JSQLParserException("Failed to read the statement", e);
        }
        return sb.toString();
    }
}
