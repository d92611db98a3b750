/*
 * Tests JdbcUtil and SqlIdentifier against a SQLite database file in a JUnit temporary folder that
 * is new for each test. Before every test, open creates table t with the rows (1, 'a') and (2,
 * 'b'), and close shuts the connection afterwards, so each test starts from the same two rows. The
 * query tests keep the Statement behind each row so they can check that it is closed once the call
 * returns, including when the row handler throws.
 */
package com.jaltenor.fabric.common.jdbc;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JdbcUtilTest {
    @TempDir
    Path dir;
    private Connection c;

    @BeforeEach
    void open() throws Exception {
        c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("t.db"));
        JdbcUtil.execute(c, "create table t (id integer, name text)");
        // With bind values, execute returns the update count, which is 1 for each single-row
        // insert.
        assertEquals(1, JdbcUtil.execute(c, "insert into t values (?, ?)", 1, "a"));
        assertEquals(1, JdbcUtil.execute(c, "insert into t values (?, ?)", 2, "b"));
    }

    @AfterEach
    void close() throws Exception {
        c.close();
    }

    @Test
    void queryReturnsRowsAndClosesItsStatement() throws Exception {
        List<String> names = new ArrayList<>();
        List<Statement> statements = new ArrayList<>();
        // each calls the handler once per row and returns how many rows it saw; with id >= 1, both
        // rows match.
        int n = JdbcUtil.query(c, "select name from t where id >= ? order by id", 1).each(rs -> {
            names.add(rs.getString(1));
            statements.add(rs.getStatement());
        });
        assertEquals(2, n);
        assertEquals(List.of("a", "b"), names);
        // The statement is checked after each has returned, so it must already be closed by then.
        assertTrue(statements.get(0).isClosed());

        assertEquals("b", JdbcUtil.queryField(c, "select name from t where id = ?", 2));
        // No row has id 9, so queryField returns null instead of failing.
        assertNull(JdbcUtil.queryField(c, "select name from t where id = 9"));
    }

    @Test
    void statementIsClosedEvenWhenTheHandlerFails() throws Exception {
        List<Statement> statements = new ArrayList<>();
        // The handler's exception reaches the caller as the same type, which shows each does not
        // wrap it.
        assertThrows(IllegalStateException.class, () -> JdbcUtil.query(c, "select name from t").each(rs -> {
            statements.add(rs.getStatement());
            throw new IllegalStateException("boom");
        }));
        // The statement is closed even though the handler threw.
        assertTrue(statements.get(0).isClosed());
    }

    @Test
    void quoteIfNeededQuotesOnlyKeywordsAndOddNames() {
        SqlIdentifier id = SqlIdentifier.get(c);
        // A lowercase name made of letters, digits and underscores passes through unquoted; a
        // keyword, a space or a leading digit forces quotes.
        assertEquals("plain_name1", id.quoteIfNeeded("plain_name1"));
        assertEquals("\"select\"", id.quoteIfNeeded("select"));
        assertEquals("\"my col\"", id.quoteIfNeeded("my col"));
        assertEquals("\"1st\"", id.quoteIfNeeded("1st"));
        // An embedded quote is doubled inside the quotes, and a name that is already quoted is
        // kept as it is.
        assertEquals("\"a\"\"b\"", id.quoteIfNeeded("a\"b"));
        assertEquals("\"done\"", id.quoteIfNeeded("\"done\""));
    }
}
