/*
 * Checks the command grammar through CCJSqlParserManager: parse turns text into a Statement, and
 * bind treats it as a ParserPreparedStatement and binds positional values. The bound
 * StatementParams hold frames that are read by the CommandDefinition keys of each command. Frames
 * hold parsed items: one per lu.iid in GET, and in the BROADWAY test one per name=value option.
 * The tests cover keyword case, lu.iid forms, quoting, placeholder binding, error messages for
 * misspelt input, and SELECT staying plain SQL.
 */
package com.jaltenor.fabric.parser;

import com.jaltenor.fabric.parser.parser.CCJSqlParserManager;
import com.jaltenor.fabric.parser.statement.Statement;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.ParserPreparedStatement;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.parser.statement.security.Resources;
import com.jaltenor.fabric.parser.statement.select.PlainSelect;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The command grammar: case-insensitive keywords, lu.iid forms, quoted values, '?' parameters
 * bound without changing the shared statement, and the errors of misspelt commands.
 */
class CommandParserTest {

    /**
     * Parses a single statement; syntax errors surface as JSQLParserException.
     */
    private static Statement parse(String text) throws JSQLParserException {
        return new CCJSqlParserManager().parse(new StringReader(text));
    }

    /**
     * Only commands that parse to ParserPreparedStatement can be bound; any other Statement fails
     * the cast with ClassCastException.
     */
    private static StatementParams<?> bind(String text, Object... params) throws JSQLParserException {
        return ((ParserPreparedStatement<?>) parse(text)).bind(params);
    }

    @Test
    void keywordsAnyCase() throws Exception {
        // commandDefinition names the command by its CommandDefinition class, and mixed-case
        // keywords still match it.
        assertEquals(CommandDefinition.CLUSTER_STATUS.class, parse("Cluster_Status").commandDefinition());
        // Keywords match in any case and a trailing semicolon is accepted; the password arrives
        // without its quotes and the bare flags read as true.
        StatementParams<?> sp = bind("create USER If Not Exists bob With Password 'pw' superuser;");
        StatementParamsFrame<?> f = sp.first();
        assertEquals("bob", f.string(CommandDefinition.CREATE_USER.USER));
        assertEquals("pw", f.string(CommandDefinition.CREATE_USER.PASSWORD));
        assertTrue(f.bool(CommandDefinition.CREATE_USER.SUPERUSER));
        assertTrue(f.bool(CommandDefinition.CREATE_USER.IF_NOT_EXISTS));
        // An unquoted number after task= is kept as the string "4".
        assertEquals("4", bind("ps task=4").first().string(CommandDefinition.PS.TASK));
    }

    @Test
    void luIidForms() throws Exception {
        // The two comma-separated lu.iid items give two frames: @dc1 sets the DC name, the quoted
        // iid keeps its space, and PARALLEL is read from the second frame.
        List<? extends StatementParamsFrame<?>> frames = bind("GET Customer.17@dc1, Orders.'a b' WITH PARALLEL=true").params();
        assertEquals(2, frames.size());
        assertEquals("Customer", frames.get(0).string(CommandDefinition.GET.LU_NAME));
        assertEquals("17", frames.get(0).string(CommandDefinition.GET.IID));
        assertEquals("dc1", frames.get(0).string(CommandDefinition.GET.DC_NAME));
        assertEquals("a b", frames.get(1).string(CommandDefinition.GET.IID));
        assertTrue(frames.get(1).bool(CommandDefinition.GET.PARALLEL));
        // In SET the first dot separates the LU from the key, while the dot inside the value v.1
        // stays part of the value.
        StatementParamsFrame<?> set = bind("set Customer.key=v.1").first();
        assertEquals("Customer", set.string(CommandDefinition.SET.LU));
        assertEquals("v.1", set.string(CommandDefinition.SET.VALUE));
    }

    @Test
    void quotedValuesAndOptions() throws Exception {
        // Customer.('1','2') yields an iid array, a doubled single quote inside single quotes
        // unescapes to one quote, and the double-quoted command keeps its '?' as text.
        StatementParamsFrame<?> f = bind("BATCH Customer.('1','2') FROM db USING ('select id from t where a=''x''') "
                + "fabric_command=\"sync_instance Customer.?\" with async=true").first();
        assertArrayEquals(new Object[]{"1", "2"}, f.array(CommandDefinition.BATCH.IID_LIST));
        assertEquals("select id from t where a='x'", f.string(CommandDefinition.BATCH.SQL));
        assertEquals("sync_instance Customer.?", f.string(CommandDefinition.BATCH.FABRIC_COMMAND));
        assertEquals("true", f.string(CommandDefinition.BATCH.ASYNC));
        // A '?' inside a quoted value is not a placeholder, so the statement has no parameters.
        assertEquals(0, parse("BATCH c fabric_command='get c.?'").paramsCount());
        // LIST options land in a named-parameter map where the lowercase show is found under SHOW.
        assertEquals("actor", bind("list bf show='actor'").first().namedParams(CommandDefinition.LIST.PARAMS).removeString("SHOW"));
        // SET with no arguments yields no frames, while RELEASE with none still yields one.
        assertEquals(0, bind("set").params().size());
        assertEquals(1, bind("release").params().size());
    }

    @Test
    void placeholdersBoundInOrder() throws Exception {
        // The four '?' stand for the LU, the flow and the two option values.
        ParserPreparedStatement<?> s = (ParserPreparedStatement<?>) parse("broadway ?.? a=? RESULT_STRUCTURE=?");
        assertEquals(4, s.paramsCount());
        // Values bind in text order: "Cust" and "flow" name the LU and flow, while 5 and "ROW" go
        // to the VALUE of the two option frames, with 5 kept as an Integer.
        StatementParams<?> sp = s.bind("Cust", "flow", 5, "ROW");
        assertEquals("Cust", sp.first().string(CommandDefinition.BROADWAY.LU_NAME));
        assertEquals(5, (Integer) sp.params().get(0).object(CommandDefinition.BROADWAY.VALUE));
        assertEquals("ROW", sp.params().get(1).string(CommandDefinition.BROADWAY.VALUE));
        assertEquals(List.of("Cust", "flow", 5, "ROW"), sp.preparedParams());
        // the shared statement keeps its placeholders: a second bind sees its own values
        assertEquals("Other", s.bind("Other", "f", 1, "ROW").first().string(CommandDefinition.BROADWAY.LU_NAME));
        // Placeholders also work inside ON lu.iid of GRANT, and the bound resources print as
        // "Customer.17".
        Resources r = bind("GRANT ? ON ?.? TO ?", "READ", "Customer", "17", "r1").first().object(CommandDefinition.GRANT.RESOURCES);
        assertEquals("Customer.17", r.toString());
        // Binding fewer values than there are placeholders throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> s.bind("only one"));
    }

    @Test
    void misspeltCommands() {
        // The message quotes the unknown command and suggests the nearest known one, VERSION.
        JSQLParserException e = assertThrows(JSQLParserException.class, () -> parse("verison"));
        assertTrue(e.getMessage().contains("Unknown command 'verison'") && e.getMessage().contains("VERSION"), e.getMessage());
        // An unknown option is quoted in the message and the close match PARALLEL is suggested.
        e = assertThrows(JSQLParserException.class, () -> parse("GET Customer.1 PARALEL=true"));
        assertTrue(e.getMessage().contains("'PARALEL'") && e.getMessage().contains("PARALLEL"), e.getMessage());
        // A GRANT without its TO keyword reports what was expected.
        e = assertThrows(JSQLParserException.class, () -> parse("grant READ on * r1"));
        assertTrue(e.getMessage().contains("expected TO"), e.getMessage());
    }

    @Test
    void selectIsSql() throws Exception {
        // A SELECT parses to PlainSelect with no command definition, yet its '?' still counts as a
        // parameter and prints back unchanged in the WHERE clause.
        PlainSelect s = assertInstanceOf(PlainSelect.class, parse("SELECT * FROM t WHERE a = ?"));
        assertNull(s.commandDefinition());
        assertEquals(1, s.paramsCount());
        assertEquals("a = ?", s.getWhere().toString());
    }
}
