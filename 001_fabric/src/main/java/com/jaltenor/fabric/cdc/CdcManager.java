package com.jaltenor.fabric.cdc;

import com.jaltenor.cdbms.interfaces.pubsub.PubSubMessageAPI;
import com.jaltenor.cdbms.jobs.JobContainer;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobFactory;
import com.jaltenor.cdbms.lut.CdcColumn;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbIndex;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.fabric.cdc.msgs.CdcDeleteTables;
import com.jaltenor.fabric.cdc.msgs.CdcSchema;
import com.jaltenor.fabric.cdc.msgs.CdcSchemaUpdate;
import com.jaltenor.fabric.cdc.transaction.BufferedCdcTransaction;
import com.jaltenor.fabric.cdc.transaction.CdcTransaction;
import com.jaltenor.fabric.cdc.transaction.CdcTransactionMessage;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoMessagePublisher;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.pubsub.PubSubDefaults;
import com.jaltenor.fabric.common.stats.Stats;
import com.jaltenor.fabric.fabricdb.datachange.TableDataChange;
import com.jaltenor.fabric.session.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The node's CDC publisher: opens CDC transactions and publishes messages sent outside one. Each
 * message goes, as a JSON object, to the topic of each of its CDC types ({@link com.jaltenor.fabric.cdc.Util#encodeName})
 * on the pub/sub broker of {@link CdcConfig#CDC_PUBSUB}; a row change goes only to the types its
 * table is indexed under.
 */
public class CdcManager {
    private static final Log log = Log.a(CdcManager.class);
    private static volatile CdcManager instance;

    private IoSession session;
    private IoMessagePublisher publisher;

    private CdcManager() {
    }

    /**
     * Creates the node's manager and registers the CDC consumer job; called once at boot.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new CdcManager();
            JobFactory.INSTANCE.register(new JobContainer(JobEntity.JobType.CDC_TRANSACTION_CONSUMER, CdcConsumerJob::new));
        }
    }

    /**
     * The node's manager; throws before {@link #init()}.
     */
    public static CdcManager instance() {
        CdcManager m = instance;
        if (m == null) {
            throw new IllegalStateException("The CDC manager is not initialized");
        }
        return m;
    }

    /**
     * Stops publishing: the node has no manager until the next {@link #init()}.
     */
    public void shutdown() {
        synchronized (CdcManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        synchronized (this) {
            Util.safeClose(publisher);
            Util.safeClose(session);
            publisher = null;
            session = null;
        }
    }

    /**
     * Opens a new CDC transaction.
     */
    public CdcTransaction createTransaction() {
        return new BufferedCdcTransaction(this::publish);
    }

    /**
     * Publishes one message with no transaction.
     */
    public void publish(CdcTransactionMessage message) {
        publish(List.of(message));
    }

    /**
     * Publishes the messages in order, each to the topics of its CDC types.
     */
    synchronized void publish(List<CdcTransactionMessage> messages) {
        try {
            if (publisher == null) {
                Util.safeClose(session);
                session = new PubSubMessageAPI().createSession(CdcConfig.INSTANCE.CDC_PUBSUB, new HashMap<>());
                if (session == null) {
                    throw new IllegalStateException("No pub/sub section '" + CdcConfig.INSTANCE.CDC_PUBSUB + "' is configured");
                }
                publisher = session.publisher(new HashMap<>());
            }
            for (CdcTransactionMessage message : messages) {
                for (String type : message.getCdcTypes()) {
                    Map<String, Object> wire = toWire(message, type);
                    if (wire != null) {
                        publisher.send(Json.get().toJson(wire), Util.map(PubSubDefaults.TOPIC.getName(), com.jaltenor.fabric.cdc.Util.encodeName(type)));
                        Stats.cdcPublishMessages.hit();
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to publish CDC messages", e);
            throw Util.wrapCause(IllegalStateException::new, e);
        }
    }

    /**
     * The message as published to the topic of the CDC type, or null when it is a row change of a
     * table not indexed under the type. Keys: trxId, lu, iid, cdcType, republish, more, time and
     * kind (DATA, SCHEMA, SCHEMA_UPDATE or DELETE_TABLES) with its payload: for DATA op, table,
     * pk (the key columns), columns (the columns indexed under the type), before and after (the
     * row by column); for SCHEMA schema; for SCHEMA_UPDATE update; for DELETE_TABLES tables.
     */
    static Map<String, Object> toWire(CdcTransactionMessage message, String type) {
        Map<String, Object> wire = new LinkedHashMap<>();
        wire.put("trxId", message.getTrxId());
        wire.put("lu", message.getLu());
        wire.put("iid", message.getIid());
        wire.put("cdcType", type);
        wire.put("republish", message.isRepublish());
        wire.put("more", message.getMore());
        wire.put("time", Time.now());
        Object data = message.getData();
        if (data instanceof TableDataChange change) {
            LudbObject table = Fabric.tryGetTypeByName(message.getLu()).map((LUType lut) -> lut.ludbObjects.get(change.table())).orElse(null);
            if (table == null || !table.isCdc(type)) {
                return null;
            }
            wire.put("kind", "DATA");
            wire.put("op", change.type().name());
            wire.put("table", change.table());
            List<String> pk = new ArrayList<>();
            if (table.indexes != null) {
                table.indexes.localIndexes.stream().filter(i -> i.pk).findFirst().map((LudbIndex i) -> i.columns).ifPresent(pk::addAll);
            }
            wire.put("pk", pk);
            wire.put("columns", table.dataChangeIndexes.get(type).stream().map((CdcColumn c) -> c.getFabricColumn().getName()).toList());
            wire.put("before", row(change.columns(), change.oldValues()));
            wire.put("after", row(change.columns(), change.newValues()));
        } else if (data instanceof CdcSchema schema) {
            wire.put("kind", "SCHEMA");
            wire.put("schema", schema);
        } else if (data instanceof CdcSchemaUpdate update) {
            wire.put("kind", "SCHEMA_UPDATE");
            wire.put("update", update);
        } else if (data instanceof CdcDeleteTables delete) {
            wire.put("kind", "DELETE_TABLES");
            wire.put("tables", delete.getTables());
        } else {
            throw new IllegalArgumentException("Unknown CDC payload " + data);
        }
        return wire;
    }

    private static Map<String, Object> row(List<String> columns, List<Object> values) {
        if (values == null) {
            return null;
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            row.put(columns.get(i), values.get(i));
        }
        return row;
    }
}
