package com.jaltenor.cdbms.finder.api;

import com.jaltenor.cdbms.finder.CassandraDao;
import com.jaltenor.cdbms.finder.IidFinderApiFields;
import com.jaltenor.cdbms.finder.IidRangeAssignor;
import com.jaltenor.cdbms.finder.PartitionedDeltaService;
import com.jaltenor.cdbms.finder.refactor.IidfKafkaUtils;
import com.jaltenor.cdbms.interfaces.pubsub.PubSubMessageAPI;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoMessagePublisher;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.pubsub.PubSubDefaults;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.mdbf.event.DataChangeMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entry points of the instance finder: writes to an LU instance become delta updates applied at its next sync.
 * With partitioned delta storage an update goes to the {@link PartitionedDeltaService}; otherwise it is
 * published, as JSON, to the LU's delta topic ({@link IidfKafkaUtils}) on the default pub/sub broker.
 */
public final class IidFinderApi {
    private static final Log log = Log.a(IidFinderApi.class);
    private static volatile PartitionedDeltaService deltaService;

    private IidFinderApi() {
    }

    /**
     * The store delta updates go to; it also starts the IID range assignor that partitions it.
     */
    public static void setDeltaService(PartitionedDeltaService service) {
        IidRangeAssignor.init();
        deltaService = service;
    }

    /**
     * Queues an update statement on a table of the instance as a delta.
     */
    public static void applySORUpdate(String luName, String tableName, String iid, String sql) {
        applyUpdate(luName, tableName, iid, sql, new Object[0]);
    }

    /**
     * Queues a prepared update statement and its parameters on a table of the instance as a delta.
     */
    public static void applyUpdate(String luName, String tableName, String iid, String sql, Object[] params) {
        if (Util.isEmpty(luName) || Util.isEmpty(iid) || Util.isEmpty(sql)) {
            throw new IllegalArgumentException(String.format("A delta update needs an LU, an instance and a statement (lu '%s', iid '%s')", luName, iid));
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(IidFinderApiFields.LU, luName);
        fields.put(IidFinderApiFields.TABLE, tableName);
        fields.put(IidFinderApiFields.IID, iid);
        fields.put(IidFinderApiFields.SQL, sql);
        fields.put(IidFinderApiFields.PARAMS, params == null ? new Object[0] : Arrays.asList(params));
        fields.put(IidFinderApiFields.TIME, Time.now());
        DataChangeMessage message = DataChangeMessage.of(fields);
        PartitionedDeltaService service = deltaService;
        if (service != null) {
            long offset = service.addUpdate(luName, iid, message);
            log.debug("Delta update {} of {}.{}: {}", offset, luName, iid, sql);
            return;
        }
        try (IoSession session = new PubSubMessageAPI().createSession("default_pubsub", new HashMap<>());
             IoMessagePublisher publisher = session.publisher(new HashMap<>())) {
            publisher.send(message.toJson(), Util.map(PubSubDefaults.TOPIC.getName(), IidfKafkaUtils.getKafkaPartitionedDeltaTopic(luName)));
        } catch (Exception e) {
            throw Util.wrapCause(IllegalStateException::new, e);
        }
    }

    /**
     * Prepares the finder tables of a deployed LU: the finder rows of tables the LU no longer has are dropped.
     */
    public static void initTables(String luName) {
        LUType lut = Fabric.getTypeByName(luName);
        CassandraDao.keepTables(luName, lut.ludbObjects.keySet());
    }
}
