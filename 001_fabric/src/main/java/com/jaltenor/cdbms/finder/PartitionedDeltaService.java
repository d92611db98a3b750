package com.jaltenor.cdbms.finder;

import com.jaltenor.cdbms.exceptions.DeltaOwnerNotFoundException;
import com.jaltenor.cdbms.finder.queues.FinderQueueResult;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.mdbf.event.DataChangeMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * The pending source updates (deltas) of proactive LU instances, stored by IID range, with the count of failed
 * syncs per instance. They live in the system DB tables partitioned_delta (offset order) and
 * partitioned_delta_retries; the offset is the row's auto-increment id.
 */
public class PartitionedDeltaService {
    private static final PartitionedDeltaService INSTANCE = new PartitionedDeltaService();

    /** The last offset read per instance, for reads that go on from there. */
    private final Map<String, Long> lastRead = new ConcurrentHashMap<>();

    private PartitionedDeltaService() {
    }

    public static PartitionedDeltaService getInstance() {
        return INSTANCE;
    }

    private static String table(String name) {
        return ClusterUtil.getCdbmsKeyspace() + "." + name;
    }

    /**
     * Adds an update of the instance; returns its offset.
     */
    public long addUpdate(String luName, String iid, DataChangeMessage message) {
        int partition = IidRangeAssignor.isInitialized() ? IidRangeAssignor.getInstance().getPartition(luName, iid) : 0;
        InternalDb.instance.execute("INSERT INTO " + table("partitioned_delta") + " (lu, iid, part, update_time, message) VALUES (?, ?, ?, ?, ?)",
                List.of(luName, iid, partition, Time.now(), message.toJson()));
        return InternalDb.instance.execute("SELECT MAX(delta_offset) AS o FROM " + table("partitioned_delta") + " WHERE lu = ? AND iid = ?",
                List.of(luName, iid)).first().map(r -> r.getLong("o")).orElseThrow();
    }

    /**
     * The pending updates of the instance in offset order; close the stream after use. {@code fromLastRead}
     * starts after the updates already read.
     */
    public Stream<FinderQueueResult> readAllUpdates(String luName, String iid, boolean fromLastRead) {
        long from = fromLastRead ? lastRead.getOrDefault(key(luName, iid), -1L) : -1L;
        List<FinderQueueResult> updates = InternalDb.instance.execute("SELECT delta_offset, update_time, message FROM " + table("partitioned_delta")
                        + " WHERE lu = ? AND iid = ? AND delta_offset > ? ORDER BY delta_offset", List.of(luName, iid, from)).stream()
                .map(r -> new FinderQueueResult(r.getLong("delta_offset"), r.getLong("update_time"), DataChangeMessage.fromJson(r.getString("message"))))
                .toList();
        if (!updates.isEmpty()) {
            lastRead.put(key(luName, iid), updates.getLast().getKafkaOffset());
        }
        return updates.stream();
    }

    public boolean hasUpdates(String luName, String iid) throws DeltaOwnerNotFoundException {
        return InternalDb.instance.execute("SELECT 1 AS one FROM " + table("partitioned_delta") + " WHERE lu = ? AND iid = ? LIMIT 1",
                List.of(luName, iid)).first().isPresent();
    }

    /**
     * Deletes the instance's updates up to and including that offset; with none left, its retries are reset.
     */
    public void deleteOldUpdates(String luName, String iid, long offset) {
        InternalDb.instance.execute("DELETE FROM " + table("partitioned_delta") + " WHERE lu = ? AND iid = ? AND delta_offset <= ?",
                List.of(luName, iid, offset));
        if (!hasUpdates(luName, iid)) {
            resetRetries(luName, iid);
        }
    }

    public void deleteAllIidUpdates(String luName, String iid) {
        InternalDb.instance.execute("DELETE FROM " + table("partitioned_delta") + " WHERE lu = ? AND iid = ?", List.of(luName, iid));
        resetRetries(luName, iid);
        forgetLastRead(luName, iid);
    }

    /**
     * Deletes the LU's updates of one partition, or of all with "-1".
     */
    public void deleteLuData(String luName, String partition) {
        if ("-1".equals(partition)) {
            InternalDb.instance.execute("DELETE FROM " + table("partitioned_delta") + " WHERE lu = ?", List.of(luName));
            InternalDb.instance.execute("DELETE FROM " + table("partitioned_delta_retries") + " WHERE lu = ?", List.of(luName));
        } else {
            InternalDb.instance.execute("DELETE FROM " + table("partitioned_delta") + " WHERE lu = ? AND part = ?", List.of(luName, Integer.parseInt(partition)));
        }
        lastRead.keySet().removeIf(k -> k.startsWith(luName + "\u0000"));
    }

    public int getSyncRetriesNum(String luName, String iid) {
        return InternalDb.instance.execute("SELECT retries FROM " + table("partitioned_delta_retries") + " WHERE lu = ? AND iid = ?",
                List.of(luName, iid)).first().map(r -> r.getInt("retries")).orElse(0);
    }

    public void incSyncRetries(String luName, String iid) {
        InternalDb.instance.execute("INSERT INTO " + table("partitioned_delta_retries") + " (lu, iid, retries) VALUES (?, ?, 1)"
                + " ON CONFLICT (lu, iid) DO UPDATE SET retries = retries + 1", List.of(luName, iid));
    }

    /**
     * Forgets the last offset read of the instance, so the next read from there starts at its first update.
     */
    public void forgetLastRead(String luName, String iid) {
        lastRead.remove(key(luName, iid));
    }

    private void resetRetries(String luName, String iid) {
        InternalDb.instance.execute("DELETE FROM " + table("partitioned_delta_retries") + " WHERE lu = ? AND iid = ?", List.of(luName, iid));
    }

    private static String key(String luName, String iid) {
        return luName + "\u0000" + iid;
    }
}
