/*
 * Runs the JDBC-backed IoSession against a fresh SQLite file for each test. Each test opens a
 * session on jdbc:sqlite inside a temp directory, creates table t, and closes the session
 * afterwards. The tests cover inserts and queries with parameters, commit and rollback, batching,
 * and the exceptions for bad arguments, bad SQL and duplicate keys.
 */
package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.io.IoCommand;
import com.jaltenor.fabric.common.io.IoSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class IoJdbcTest {
    @TempDir
    Path dir;
    private IoSession session;

    @BeforeEach
    void open() throws Exception {
        // The temp directory gives each test its own database file, so no rows carry over between
        // tests.
        session = IoProviderService.instance().createSession("jdbc:sqlite:" + dir.resolve("t.db"), new HashMap<>());
        session.statement().execute("create table t (id integer primary key, name text)");
    }

    @AfterEach
    void close() throws Exception {
        session.close();
    }

    private void insert(int id, String name) throws Exception {
        try (IoCommand.Statement st = session.prepareStatement("insert into t (id, name) values (?, ?)")) {
            // execute binds id and name to the two placeholders in order, and each insert must
            // report exactly one affected row.
            assertEquals(1, st.execute(id, name).rowsAffected());
        }
    }

    private List<String> names() throws Exception {
        List<String> names = new ArrayList<>();
        // id > 0 with ascending order returns every name in insert order, since every id used here
        // is positive.
        session.prepareStatement("select name from t where id > ? order by id").execute(0)
                .forEach(r -> names.add((String) r.get("name")));
        return names;
    }

    @Test
    void insertsWithParamsAndQueriesRowsBack() throws Exception {
        insert(1, "a");
        insert(2, "b");
        IoCommand.Result r = session.statement().execute("select id, name from t order by id");
        assertArrayEquals(new String[]{"id", "name"}, r.labels());
        // The row value must be the Integer 1, not a Long, for this equality to hold.
        assertEquals(1, r.firstRow().get("id"));
        assertEquals(List.of("a", "b"), names());
    }

    @Test
    void rollbackDiscardsAndCommitKeeps() throws Exception {
        session.beginTransaction();
        insert(1, "gone");
        // Rollback drops the insert made after beginTransaction, so the query finds no rows.
        session.rollback();
        assertEquals(List.of(), names());

        session.beginTransaction();
        insert(2, "kept");
        session.commit();
        assertEquals(List.of("kept"), names());
    }

    @Test
    void batchNeedsTransactionAndRunsOnCommit() throws Exception {
        IoCommand.Statement st = session.prepareStatement("insert into t (id, name) values (?, ?)");
        // batch outside a transaction throws IllegalStateException. Inside one, the queued rows
        // are present once commit has run.
        assertThrows(IllegalStateException.class, () -> st.batch(1, "x"));

        session.beginTransaction();
        st.batch(1, "x");
        st.batch(2, "y");
        session.commit();
        st.close();
        assertEquals(List.of("x", "y"), names());
    }

    @Test
    void badCommandsFail() throws Exception {
        // A value passed to a statement without a placeholder gives IllegalArgumentException. A
        // missing table or a duplicate primary key surfaces as SQLException.
        assertThrows(IllegalArgumentException.class, () -> session.statement().execute("select 1", "extra"));
        assertThrows(SQLException.class, () -> session.statement().execute("select * from missing_table"));
        insert(1, "a");
        assertThrows(SQLException.class, () -> insert(1, "dup"));
    }
}
