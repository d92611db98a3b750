package com.jaltenor.fabric.commonArea;

import com.jaltenor.cdbms.interfaces.pubsub.pubsubSettings.PubSubConfigurationFactory;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.io.IoMessageSubscriber;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.IoProviderService;
import com.jaltenor.fabric.common.io.basic.pubsub.PubSubDefaults;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.commonArea.common.config.CommonAreaConfig;
import com.jaltenor.fabric.fabricdb.metadata.SchemaDDL;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This node's manager of the common tables. Each table has an update topic on the common area's pub/sub
 * (section common_area_pubsub, else default_pubsub; in memory here) and a consumer thread that applies the
 * updates, in topic order, to the table in this node's common area, with the table's read position and
 * sync time in the schema's _k2_read_pos. A local update is applied at once by the committing thread.
 */
final class LocalCommonTablesManager implements CommonTablesManagerFactory.CommonTablesManager {
    static final LocalCommonTablesManager INSTANCE = new LocalCommonTablesManager();
    private static final Log log = Log.a(LocalCommonTablesManager.class);
    private static final String PUBSUB_SECTION = "common_area_pubsub";
    private static final String DEFAULT_PUBSUB_SECTION = "default_pubsub";
    private static final String TOPIC_PREFIX = "k2_common_area.";
    private static final long POLL_TIMEOUT_MS = 200L;
    private static final String DONE = "Done";
    private static final String CANCELED = "Canceled";

    private final Map<String, TableConsumer> consumers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> openTransactions = new ConcurrentHashMap<>();
    private volatile boolean paused;

    private LocalCommonTablesManager() {
    }

    @Override
    public void validateInitialization() {
        Util.rte(() -> PubSubConfigurationFactory.produce(List.of(PUBSUB_SECTION, DEFAULT_PUBSUB_SECTION)));
    }

    @Override
    public void prepareResources(Collection<String> tables) {
        tables.forEach(this::consumer);
    }

    /**
     * Stops the consumers of the tables the reference LU no longer has (all of them when it is gone);
     * deleteTopics also drops their topics with their pending updates.
     */
    @Override
    public void cleanResources(boolean deleteTopics) {
        Set<String> deployed = new HashSet<>();
        Fabric.tryGetRefType().ifPresent(ref -> ref.ludbObjects.values().forEach(o -> deployed.add(key(o.schemaAndTableName))));
        new ArrayList<>(consumers.keySet()).stream().filter(t -> !deployed.contains(t)).forEach(t -> stop(t, deleteTopics));
    }

    /**
     * Stops every consumer and drops every topic.
     */
    @Override
    public void dropAll() {
        new ArrayList<>(consumers.keySet()).forEach(t -> stop(t, true));
    }

    /**
     * The consumers stop applying updates (they queue up) until resume.
     */
    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    /**
     * True while a transaction on the table is open on this node, or an update of it is being applied
     * or waits to be.
     */
    @Override
    public boolean isUpdateRunning(String table) {
        AtomicInteger open = openTransactions.get(key(table));
        if (open != null && open.get() > 0) {
            return true;
        }
        TableConsumer c = consumers.get(key(table));
        return c != null && (c.applying || tableEndOffset(table) - 1 > c.offset);
    }

    @Override
    public long tableEndOffset(String table) {
        TableConsumer c = consumers.get(key(table));
        return c == null ? 0 : c.subscriber.endOffset(c.topic, 0) + 1;
    }

    @Override
    public ConsumerProcessStatus getConsumerStatus(String table) {
        TableConsumer c = consumers.get(key(table));
        if (c == null) {
            return null;
        }
        return new ConsumerProcessStatus(c.transactionId, c.type, c.offset, Time.now() - c.offsetTime, c.messages, paused ? "Paused" : c.subStatus);
    }

    /**
     * Publishes the end of the table's sync: once applied, the table counts as synced at this time.
     */
    @Override
    public void addSyncEnd(String table, FabricSession session) throws SQLException {
        publish(new CommonTableUpdate(UUID.randomUUID().toString(), qualify(table), CommonTableUpdate.Type.SYNC_END, false, List.of(), Time.now()), false);
    }

    /**
     * Publishes the error of the table's sync as the table's row (empty object name) in _k2_objects_info;
     * the next applied sync of the table clears it. The connection is the failed sync's and is not used,
     * since its transaction is rolled back.
     */
    @Override
    public void addSyncError(String table, String population, String error, Connection connection) throws SQLException {
        TableSchema ts = TableSchema.parse(qualify(table));
        String sql = "INSERT INTO " + SchemaDDL.quote(ts.schemaName) + ".\"_k2_objects_info\" (table_name, object_name, type, end_sync_time, start_write_time, "
                + "last_write_time, time_to_populate_in_sec, next_time_to_populate_object, sync_error) VALUES (?, '', NULL, ?, 0, 0, 0, 0, ?) "
                + "ON CONFLICT (table_name, object_name) DO UPDATE SET end_sync_time = excluded.end_sync_time, sync_error = excluded.sync_error";
        String text = Util.isEmpty(population) ? error : population + ": " + error;
        publish(new CommonTableUpdate(UUID.randomUUID().toString(), ts.toString(), CommonTableUpdate.Type.SYNC_ERROR, false,
                List.of(new CommonTableUpdate.Statement(sql, new Object[]{ts.tableName.toUpperCase(), Time.now(), text})), Time.now()), false);
    }

    /**
     * Skips the table's updates at offsets fromOffset (inclusive) to toOffset (exclusive) that this node
     * has not applied yet.
     */
    @Override
    public String refCancel(String table, long fromOffset, long toOffset) {
        TableConsumer c = consumers.get(key(table));
        if (c == null) {
            return "No updates of " + table + " on this node";
        }
        long from = Math.max(fromOffset, c.offset + 1);
        if (from >= toOffset) {
            return "Nothing to cancel";
        }
        c.cancelFrom = from;
        c.cancelTo = toOffset;
        return CANCELED + " " + (toOffset - from) + " updates (offsets " + from + " to " + (toOffset - 1) + ")";
    }

    // ---- used by the transactions ----

    void opened(String table) {
        openTransactions.computeIfAbsent(key(table), k -> new AtomicInteger()).incrementAndGet();
    }

    void closed(String table) {
        AtomicInteger open = openTransactions.get(key(table));
        if (open != null) {
            open.updateAndGet(n -> Math.max(0, n - 1));
        }
    }

    /**
     * Sends the update to the table's topic, or, when local, applies it here and now.
     */
    void publish(CommonTableUpdate update, boolean local) throws SQLException {
        if (local) {
            try (Connection c = Fabric.getFabricDbConnection()) {
                apply(c, update, -1);
            }
            done(update, CommonAreaTransaction.State.APPLIED);
            return;
        }
        TableConsumer c = consumer(update.table());
        Util.rte(() -> {
            Map<String, Object> args = new HashMap<>();
            args.put(PubSubDefaults.TOPIC.getName(), c.topic);
            c.session.publisher(new HashMap<>(args)).send(update, args);
        });
    }

    /**
     * Stops the table's consumer (dropping its topic if asked).
     */
    void stop(String table, boolean deleteTopic) {
        TableConsumer c = consumers.remove(key(table));
        if (c != null) {
            c.stop();
            if (deleteTopic) {
                Util.rte(() -> c.session.removeTopics(c.topic::equals));
            }
        }
    }

    /**
     * Applies an update in one transaction of the connection: a snapshot first empties the table; a sync
     * also clears the table's sync error and, like a sync end, sets the table's sync time; the table's read
     * position becomes the offset (none for a local update).
     */
    static void apply(Connection c, CommonTableUpdate u, long offset) throws SQLException {
        TableSchema ts = TableSchema.parse(u.table());
        String schema = SchemaDDL.quote(ts.schemaName);
        String tableKey = ts.tableName.toUpperCase();
        boolean autoCommit = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            if (u.snapshot()) {
                JdbcUtil.execute(c, "DELETE FROM " + schema + "." + SchemaDDL.quote(ts.tableName));
            }
            for (CommonTableUpdate.Statement s : u.statements()) {
                JdbcUtil.execute(c, s.sql(), s.params());
            }
            if (u.type() == CommonTableUpdate.Type.SYNC) {
                JdbcUtil.execute(c, "DELETE FROM " + schema + ".\"_k2_objects_info\" WHERE table_name = ? AND object_name = ''", tableKey);
            }
            if (u.type() == CommonTableUpdate.Type.SYNC || u.type() == CommonTableUpdate.Type.SYNC_END) {
                JdbcUtil.execute(c, "INSERT INTO " + schema + ".\"_k2_read_pos\" (table_name, position, update_time) VALUES (?, ?, ?) "
                        + "ON CONFLICT (table_name) DO UPDATE SET " + (offset >= 0 ? "position = excluded.position, " : "") + "update_time = max(excluded.update_time, "
                        + "coalesce(update_time, 0))", tableKey, Math.max(offset, 0), u.time());
            } else if (offset >= 0) {
                JdbcUtil.execute(c, "INSERT INTO " + schema + ".\"_k2_read_pos\" (table_name, position, update_time) VALUES (?, ?, 0) "
                        + "ON CONFLICT (table_name) DO UPDATE SET position = excluded.position", tableKey, offset);
            }
            c.commit();
        } catch (SQLException | RuntimeException e) {
            Util.safeExecution((Util.WrapProcedure) c::rollback);
            throw e;
        } finally {
            c.setAutoCommit(autoCommit);
        }
    }

    private static void done(CommonTableUpdate u, CommonAreaTransaction.State state) {
        if (LocalCommonAreaTransactions.get(u.transactionId()) instanceof CommonAreaTransaction t) {
            t.finish(state);
        }
    }

    private TableConsumer consumer(String table) {
        return consumers.computeIfAbsent(key(table), k -> new TableConsumer(qualify(table)));
    }

    private static IoSession pubSubSession() throws Exception {
        String section = Configurator.isSectionExists(PUBSUB_SECTION) ? PUBSUB_SECTION : DEFAULT_PUBSUB_SECTION;
        IoSession session = IoProviderService.instance().createSession(section, new HashMap<>());
        if (session == null) {
            throw new IllegalStateException("No pub/sub for the common area (section " + section + ")");
        }
        return session;
    }

    private static String qualify(String table) {
        return TableSchema.parse(table, "common").toString();
    }

    private static String key(String table) {
        return qualify(table).toLowerCase();
    }

    /**
     * Consumes one table's topic: applies each update on its own connection and records where it is.
     */
    private final class TableConsumer implements Runnable {
        final String table;
        final String topic;
        final IoSession session;
        final IoMessageSubscriber subscriber;
        private final Thread thread;
        private volatile boolean running = true;
        volatile boolean applying;
        volatile long offset = -1;
        volatile long offsetTime = Time.now();
        volatile int messages;
        volatile String subStatus = "Idle";
        volatile String transactionId = "";
        volatile CommonTableUpdate.Type type = CommonTableUpdate.Type.NONE;
        volatile long cancelFrom = -1;
        volatile long cancelTo = -1;
        private Connection connection;

        TableConsumer(String table) {
            this.table = table;
            this.topic = TOPIC_PREFIX + table.toLowerCase();
            this.session = Util.rte(LocalCommonTablesManager::pubSubSession);
            Map<String, Object> args = new HashMap<>();
            args.put(PubSubDefaults.TOPIC.getName(), topic);
            args.put(PubSubDefaults.POLL_TIMEOUT.getName(), POLL_TIMEOUT_MS);
            this.subscriber = Util.rte(() -> session.subscriber(args));
            this.thread = new Thread(this, "common-area-" + table.toLowerCase());
            thread.setDaemon(true);
            if (!Configurator.load(CommonAreaConfig.class).NO_UPDATES_FROM_SUBSCRIBER) {
                thread.start();
            }
        }

        @Override
        public void run() {
            Iterator<IoMessageSubscriber.RecordBatch> batches = Util.rte(() -> subscriber.receiveBatch().iterator());
            while (running) {
                try {
                    if (paused) {
                        Util.sleep(POLL_TIMEOUT_MS);
                        continue;
                    }
                    if (!batches.hasNext()) {
                        continue;
                    }
                    for (IoMessageSubscriber.Record r : batches.next()) {
                        // An update taken just before a pause waits for the resume.
                        while (paused && running) {
                            Util.sleep(POLL_TIMEOUT_MS);
                        }
                        handle(r);
                    }
                    session.commit();
                } catch (Exception e) {
                    if (running) {
                        log.error("Common area consumer of {} failed", table, e);
                        Util.sleep(POLL_TIMEOUT_MS);
                    }
                }
            }
        }

        private void handle(IoMessageSubscriber.Record r) {
            CommonTableUpdate u = r.value();
            long at = ((Number) r.get(IoMessageSubscriber.Record.OFFSET)).longValue();
            transactionId = u.transactionId();
            type = u.type();
            offsetTime = Time.now();
            offset = at;
            messages++;
            if (at >= cancelFrom && at < cancelTo) {
                subStatus = CANCELED;
                done(u, CommonAreaTransaction.State.CANCELED);
                return;
            }
            applying = true;
            subStatus = "Running";
            try {
                if (connection == null) {
                    connection = Fabric.getFabricDbConnection();
                }
                apply(connection, u, at);
                subStatus = DONE;
                done(u, CommonAreaTransaction.State.APPLIED);
            } catch (Exception e) {
                log.error("Failed to apply update {} of common table {} (offset {})", u.transactionId(), table, at, e);
                subStatus = "Failed: " + e.getMessage();
                done(u, CommonAreaTransaction.State.FAILED);
                Util.safeClose(connection);
                connection = null;
            } finally {
                applying = false;
            }
        }

        void stop() {
            running = false;
            Util.rte(() -> thread.join(5 * POLL_TIMEOUT_MS));
            Util.safeClose(subscriber);
            Util.safeClose(session);
            Util.safeClose(connection);
        }
    }
}
