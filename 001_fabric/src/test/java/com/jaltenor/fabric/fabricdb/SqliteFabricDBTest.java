/*
 * Checks SqliteFabricDB against a per-test temporary folder, starting each test from a new engine
 * loaded with the v1 schema and closing it afterwards. Each test opens FabricDBConnection objects
 * and attaches an instance of the Customer schema. It writes rows with plain SQL on the quoted
 * "Customer" schema, then saves, detaches, evicts or erases, and checks versions, cache-mode
 * choice, exclusive locks and triggers. The helpers sql and names run a statement or read customer
 * names back in id order, so most assertions compare one comma-joined string.
 */
package com.jaltenor.fabric.fabricdb;

import com.jaltenor.fabric.fabricdb.cache.CacheLocationType;
import com.jaltenor.fabric.fabricdb.cache.MdbCache;
import com.jaltenor.fabric.fabricdb.datachange.DataChangeType;
import com.jaltenor.fabric.fabricdb.datachange.TableDataChange;
import com.jaltenor.fabric.fabricdb.metadata.Column;
import com.jaltenor.fabric.fabricdb.metadata.Delta;
import com.jaltenor.fabric.fabricdb.metadata.DeltaEvent;
import com.jaltenor.fabric.fabricdb.metadata.FKConstraint;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.fabricdb.metadata.Table;
import com.jaltenor.fabric.fabricdb.metadata.Type;
import com.jaltenor.fabric.fabricdb.storage.Storage;
import com.jaltenor.fabric.fabricdb.storage.StorageUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The micro-DB engine on SQLite: schema deltas, attach/save/evict with versions, cache modes, write locks and
 * table triggers.
 */
class SqliteFabricDBTest {
    private static final String LU = "Customer";

    /**
     * JUnit injects a new folder for each test method, so saved instances and cache files from one
     * test are never seen by another.
     */
    @TempDir
    File dir;
    private SqliteFabricDB db;

    @BeforeEach
    void start() throws SQLException {
        // Engine state lives under a subfolder of the per-test folder, so every test begins with
        // no saved instances.
        db = new SqliteFabricDB(new File(dir, "mdb"), 300);
        // On a fresh engine the returned delta reports both v1 tables as added, as the next
        // assertion spells out.
        Delta d = db.setSchema(v1(), CacheLocationType.Default);
        assertEquals("[added customer, added orders]", d.toString());
    }

    @AfterEach
    void stop() {
        db.close();
    }

    /**
     * The v1 schema has customer without email, plus orders whose customer_id references
     * customer.id through the constraint named "fk"; the upgrade test later removes orders.
     */
    private static Schema v1() {
        return new Schema(LU, new Table[]{customer(false), new Table("orders", new Column[]{
                new Column("id", Type.INTEGER, 0, true, true, null),
                new Column("customer_id", Type.INTEGER, 0, false, false, null),
                new Column("amount", Type.REAL, 0, false, false, 0)}, false,
                new FKConstraint[]{new FKConstraint("fk", null, "customer", new FKConstraint.ColumnPair[]{new FKConstraint.ColumnPair("customer_id", "id")})})}, false);
    }

    /**
     * The email column's last argument, "none", is what the upgrade test reads back for a row
     * written before the column existed.
     */
    private static Table customer(boolean withEmail) {
        List<Column> cols = new ArrayList<>(List.of(new Column("id", Type.INTEGER, 0, true, true, null),
                new Column("name", Type.TEXT, 20, false, false, null)));
        if (withEmail) {
            cols.add(new Column("email", Type.TEXT, 0, false, false, "none"));
        }
        return new Table("customer", cols.toArray(Column[]::new));
    }

    /**
     * Runs one statement and closes it; tests use it both for writes and for statements expected
     * to throw SQLException.
     */
    private static void sql(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /**
     * Joins names ordered by id with commas, so two rows give "ann,bob" and an empty table gives
     * "", which cacheModes relies on after a CACHED_OR_NEW attach of an evicted instance.
     */
    private static String names(Connection c) throws SQLException {
        List<String> l = new ArrayList<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT name FROM \"Customer\".customer ORDER BY id")) {
            while (rs.next()) {
                l.add(rs.getString(1));
            }
        }
        return String.join(",", l);
    }

    @Test
    void attachWriteSaveEvictReattachAndUpgrade() throws SQLException {
        try (FabricDBConnection c = db.connection()) {
            // A new instance attached with the exclusive flag returns Delta.EMPTY and stays at
            // version 0 until the first save.
            assertEquals(Delta.EMPTY, c.attach(LU, "1", MdbCache.Mode.LATEST, true));
            assertEquals(0, c.version(LU));
            sql(c, "INSERT INTO \"Customer\".customer VALUES (1, 'ann'), (2, 'bob')");
            c.save(LU, true, Map.of());
            // Saving assigns a positive version, which later reattaches and saves are compared
            // against.
            long v1 = c.version(LU);
            assertTrue(v1 > 0);
            // After evict no schema remains attached, so the next attach must load the instance
            // again.
            c.evict(LU);
            assertEquals(0, c.attachedSchemas().length);

            // A non-exclusive reattach loads the saved copy back, with the same version and both
            // rows.
            c.attach(LU, "1", MdbCache.Mode.LATEST, false);
            assertEquals(v1, c.version(LU));
            assertEquals("ann,bob", names(c));
            sql(c, "UPDATE \"Customer\".customer SET name = 'bo' WHERE id = 2");
            c.save(LU, true, Map.of());
            // A second save raises the version above the first one.
            assertTrue(c.version(LU) > v1);
            assertEquals(List.of("1"), c.listInstances(LU).toList());
            assertTrue(c.blobSize(LU, "1") > 0);
            c.detach(LU);
        }

        // v2 adds email to customer and drops orders, so setSchema reports customer changed and
        // orders removed.
        Schema v2 = new Schema(LU, new Table[]{customer(true)}, false);
        assertEquals("[changed customer, removed orders]", db.setSchema(v2, CacheLocationType.Default).toString());
        try (FabricDBConnection c = db.connection()) {
            // Attaching an instance saved under v1 returns its own delta with the same two actions
            // in the same order, upgrading the stored data as it loads.
            Delta d = c.attach(LU, "1", MdbCache.Mode.LATEST, false);
            assertEquals(List.of(DeltaEvent.DeltaEventAction.changed, DeltaEvent.DeltaEventAction.removed),
                    d.changes().stream().map(e -> e.action).toList());
            assertEquals("ann,bo", names(c));
            try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT email FROM \"Customer\".customer WHERE id = 1")) {
                rs.next();
                assertEquals("none", rs.getString(1));
            }
            // orders no longer exists in the attached schema, so querying it throws.
            assertThrows(SQLException.class, () -> sql(c, "SELECT * FROM \"Customer\".orders"));
            // erase returns true the first time and false for an iid already erased, after which
            // no instances are listed.
            assertTrue(c.erase(LU, "1"));
            assertFalse(c.erase(LU, "1"));
            assertEquals(0, c.listInstances(LU).count());
        }
    }

    @Test
    void cacheModes() throws SQLException {
        // The Storage object reads and rewrites the saved blob directly, outside the connection,
        // to create a cache that differs from storage.
        try (FabricDBConnection c = db.connection(); Storage storage = StorageUtil.createStorage(LU, null)) {
            c.attach(LU, "7", MdbCache.Mode.LATEST, true);
            sql(c, "INSERT INTO \"Customer\".customer VALUES (1, 'stored')");
            c.save(LU, true, Map.of());
            // Keeps the blob of the saved 'stored' row so it can be written back after the local
            // copy diverges.
            byte[] stored = storage.load("7").buffer().readAllBytes();
            sql(c, "UPDATE \"Customer\".customer SET name = 'local'");
            c.detach(LU);
            // the local copy has an unsaved change; the same stored version is cached
            c.attach(LU, "7", MdbCache.Mode.LATEST, false);
            assertEquals("local", names(c));
            c.detach(LU);
            // After the same bytes are stored again, LATEST reloads from storage, while
            // CACHED_OR_NEW and ANY keep serving the cached local copy.
            storage.store("7", 0, stored);
            c.attach(LU, "7", MdbCache.Mode.CACHED_OR_NEW, false);
            assertEquals("local", names(c));
            c.attach(LU, "7", MdbCache.Mode.ANY, false);
            assertEquals("local", names(c));
            c.attach(LU, "7", MdbCache.Mode.LATEST, false);
            assertEquals("stored", names(c));
            c.evict(LU);
            // With the cache evicted, CACHED_OR_NEW starts an empty instance at version 0 instead
            // of reading storage.
            c.attach(LU, "7", MdbCache.Mode.CACHED_OR_NEW, false);
            assertEquals("", names(c));
            assertEquals(0, c.version(LU));
            c.evict(LU);
            // With no cache, ANY falls back to the stored blob.
            c.attach(LU, "7", MdbCache.Mode.ANY, false);
            assertEquals("stored", names(c));
            c.detach(LU);
            // With the storage config set to "none", LATEST refuses with IllegalArgumentException,
            // while TRY_LATEST still attaches and returns the stored row.
            db.setStorageConfig(LU, "none");
            assertThrows(IllegalArgumentException.class, () -> c.attach(LU, "7", MdbCache.Mode.LATEST, false));
            c.attach(LU, "7", MdbCache.Mode.TRY_LATEST, false);
            assertEquals("stored", names(c));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void exclusiveLockConflict() {
        try (FabricDBConnection a = db.connection(); FabricDBConnection b = db.connection()) {
            // Connection a holds the exclusive lock on iid 5, so b's exclusive attach throws
            // IllegalStateException while a shared attach still succeeds.
            a.attach(LU, "5", MdbCache.Mode.LATEST, true);
            assertTrue(a.isExclusive(LU));
            assertThrows(IllegalStateException.class, () -> b.attach(LU, "5", MdbCache.Mode.LATEST, true));
            b.attach(LU, "5", MdbCache.Mode.LATEST, false);
            // Requesting the lock while another connection holds it returns false instead of
            // throwing.
            assertFalse(b.exclusive(LU, true));
            // Releasing with false returns true, after which b can take the lock and a's own
            // request fails, so the lock moves between connections for the same instance.
            assertTrue(a.exclusive(LU, false));
            assertTrue(b.exclusive(LU, true));
            assertTrue(b.isExclusive(LU));
            assertFalse(a.exclusive(LU, true));
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void triggersFireOnWrites() throws SQLException {
        List<TableDataChange> changes = new ArrayList<>();
        try (FabricDBConnection c = db.connection()) {
            // The trigger is registered before any attach and still fires afterwards; a second
            // registration under the same name on the same table throws IllegalStateException.
            c.addTrigger("t1", LU, "customer", changes::add);
            assertThrows(IllegalStateException.class, () -> c.addTrigger("t1", LU, "customer", changes::add));
            c.attach(LU, "9", MdbCache.Mode.LATEST, true);
            sql(c, "INSERT INTO \"Customer\".customer VALUES (1, 'ann')");
            sql(c, "UPDATE \"Customer\".customer SET name = 'anna'");
            sql(c, "DELETE FROM \"Customer\".customer");
            // Each DML statement produces one change, delivered in execution order.
            assertEquals(List.of(DataChangeType.INSERT, DataChangeType.UPDATE, DataChangeType.DELETE), changes.stream().map(TableDataChange::type).toList());
            // An UPDATE change carries every column name with the full old and new rows, and the
            // integer id comes back as Long.
            assertEquals(List.of("id", "name"), changes.get(1).columns());
            assertEquals(List.of(1L, "ann"), changes.get(1).oldValues());
            assertEquals(List.of(1L, "anna"), changes.get(1).newValues());
            // After removal the next insert adds nothing, so the list stays at three changes.
            c.removeTrigger("t1", LU, "customer");
            sql(c, "INSERT INTO \"Customer\".customer VALUES (2, 'bob')");
            assertEquals(3, changes.size());
        }
    }
}
