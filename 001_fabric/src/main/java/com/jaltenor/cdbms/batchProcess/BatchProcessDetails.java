/*
 * The constructor reads everything once: the batch row, every entity row of the batch, and the
 * cluster's node list, which it folds into a sorted node-to-DC map. The getters then compute from
 * these in-memory copies, so a details object is a snapshot that never rereads the database.
 * Counts, rates and aggregations all go through count, pace and aggregated, with byNode and byDc
 * building the filters. When the row is missing the snapshot stays empty, and most getters fall
 * back to null, empty text or zero.
 */
package com.jaltenor.cdbms.batchProcess;

import com.jaltenor.cdbms.batchProcess.ProcessItemResult.ProcessItemResultStatus;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The stored state of one batch process and the figures computed from it: totals, per node and
 * per data centre counts, rates, times and aggregated results. The batch row and its entity rows
 * are read once, when the details are built. Entities not handled yet belong to no node; they are
 * shared out evenly over the batch's nodes (those meeting its affinity and those that handled
 * entities). Rates are entities handled per second: "avg" over the whole run, "curr" over its
 * last minute.
 */
public class BatchProcessDetails {

    /**
     * The batch's stored data.
     */
    public static class BatchProcessData {
        public String batchProcessId;
        public String executionId;
        public String batchProcessCommand;
        public String fabricCommand;
        public String luName;
        public Map<String, String> args;
        public String error;
        public String extraStats;
        public Instant creationDate;
        /**
         * Null until a run first sets start_time; later runs keep the first start, since the run
         * only sets it where it is still null.
         */
        public Instant startDate;
    }

    /**
     * Length of the window behind the "curr" rates; pace shrinks it to the run's duration when the
     * run is shorter.
     */
    private static final long PACE_WINDOW_MILLIS = 60_000;

    /**
     * Null when the batch was not found; the getters test it before reading columns.
     */
    private final InternalDbResult.InternalDbRow row;
    private final BatchProcessData data = new BatchProcessData();
    private final List<Entity> entities = new ArrayList<>();
    /**
     * Node GUID to DC name, held in a TreeMap so nodes iterate in sorted GUID order, which decides
     * which nodes take the extra entity when the remaining count does not divide evenly. A node
     * that handled entities but is absent from the cluster list maps to ''.
     */
    private final Map<String, String> nodeDc = new TreeMap<>();

    /**
     * One stored entity: its node, status, results and end time.
     */
    private record Entity(String node, String status, String results, long end) {
        /**
         * An empty status marks an entity not handled yet; the constructor turns a null status
         * into '', so it is never null here.
         */
        boolean handled() {
            return !status.isEmpty();
        }

        boolean failed() {
            // Parses the stored status name and asks whether it is a failure status; an unhandled
            // entity is never failed.
            return handled() && ProcessItemResultStatus.parse(status).isFailureStatus();
        }
    }

    /**
     * Loads the batch with that id.
     */
    public BatchProcessDetails(String batchProcessId) {
        // A null id skips the lookup and builds details for which isBatchProcessExists is false.
        this(batchProcessId == null ? null : BatchProcessAPI.dao().getBatchProcess(batchProcessId));
    }

    /**
     * Builds the details from a row of the batch-process table.
     */
    public BatchProcessDetails(InternalDbResult.InternalDbRow row) {
        this.row = row;
        if (row == null) {
            // Leaves every data field null and the entity and node collections empty.
            return;
        }
        data.batchProcessId = row.getString("bid");
        data.batchProcessCommand = row.getString("command");
        data.luName = row.getString("lu_name");
        // Never null: a missing args column gives an empty map, so the lookups below need no null
        // check.
        data.args = BatchProcessAPI.args(row);
        data.fabricCommand = data.args.get("FABRIC_COMMAND");
        // The stored EXECUTION_ID argument, so null when the batch was started without one, even
        // though the run then uses a random UUID for its execution id.
        data.executionId = data.args.get("EXECUTION_ID");
        data.error = row.getString("error");
        data.extraStats = row.getString("extra_stats");
        data.creationDate = Instant.ofEpochMilli(row.getLong("creation_time"));
        data.startDate = row.get("start_time") == null ? null : Instant.ofEpochMilli(row.getLong("start_time"));
        // Reads every entity row of the batch at once; end_time falls back to 0 for rows not yet
        // ended, which keeps them out of the "curr" window.
        InternalDb.instance.execute("SELECT nodeid, status, results, end_time FROM " + BatchProcessAPI.table("batchprocess_entities") + " WHERE bid=?",
                List.of(data.batchProcessId)).stream().forEach(r -> entities.add(new Entity(r.getString("nodeid"),
                Util.def(r.getString("status"), ""), r.getString("results"), r.getLong("end_time", 0))));
        // Nodes meeting the batch's AFFINITY argument are entered first; nodes that handled
        // entities are then added with their DC from the same list, and computeIfAbsent keeps the
        // entry already made for a node meeting the affinity.
        List<FabricNode> nodes = FabricClusterAPI.getNodes(null, Consistency.LOCAL_QUORUM, null);
        nodes.stream().filter(n -> n.amIMeetAffinity(data.args.get("AFFINITY"))).forEach(n -> nodeDc.put(n.getGUID(), n.getDc()));
        entities.stream().map(Entity::node).filter(n -> !Util.isEmpty(n)).forEach(n -> nodeDc.computeIfAbsent(n,
                id -> nodes.stream().filter(f -> f.getGUID().equals(id)).map(FabricNode::getDc).findFirst().orElse("")));
    }

    /**
     * A number as a percentage text, e.g. 66.666 gives "66.67".
     */
    public static String toPercentageString(Number number) {
        return toPercentageString(number, false);
    }

    /**
     * With the sign, 66.666 gives "66.67%".
     */
    public static String toPercentageString(Number number, boolean withSign) {
        // A null number prints as "0.00".
        return String.format("%.2f", number == null ? 0d : number.doubleValue()) + (withSign ? "%" : "");
    }

    public boolean isBatchProcessExists() {
        return row != null;
    }

    public boolean isWaitingForJob() {
        return BatchProcessStatus.WAITING_FOR_JOB.name().equals(getBatchProcessStatus());
    }

    /**
     * The stored status, a BatchProcessStatus name.
     */
    public String getBatchProcessStatus() {
        // Uppercased so it matches the BatchProcessStatus names.
        return row == null ? null : row.getString("status").toUpperCase();
    }

    public BatchProcessData getBatchProcessData() {
        return data;
    }

    public Date getStartTime() {
        return data.startDate == null ? null : Date.from(data.startDate);
    }

    /**
     * Null until the batch ended.
     */
    public Date getEndTime() {
        // Null while a run is in progress: each run clears end_time when it starts and sets it
        // when it ends, fails or stops.
        return row == null || row.get("end_time") == null ? null : new Date(row.getLong("end_time"));
    }

    public String getStartTimeString() {
        return format(getStartTime());
    }

    public String getEndTimeString() {
        return format(getEndTime());
    }

    private static String format(Date date) {
        // Formats in the JVM's default time zone; null gives an empty string.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Milliseconds from the start to the end, or to now while the batch runs; 0 before it started.
     */
    private long durationMillis() {
        if (data.startDate == null) {
            return 0;
        }
        Date end = getEndTime();
        // Clamped at 0, so an end before the start gives no negative duration.
        return Math.max(0, (end == null ? Time.now() : end.getTime()) - data.startDate.toEpochMilli());
    }

    private static String duration(long millis) {
        long s = millis / 1000;
        // Hours do not wrap at 24: 3,725,000 ms is 3725 s, giving "01:02:05", and 100 hours gives
        // "100:00:00".
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    public String getDurationString() {
        return data.startDate == null ? "" : duration(durationMillis());
    }

    /**
     * The remaining entities at the average pace; "" when unknown.
     */
    public String getRemainingDurationString() {
        // A stored batch whose status is not active reports "00:00:00"; with no row the pace is 0
        // and the result is "".
        if (row != null && !BatchProcessStatus.valueOf(getBatchProcessStatus()).isActive()) {
            return duration(0);
        }
        double pace = getHandledPerSecTotalAvg();
        // The count is negative while the list is being generated, so its absolute value is a
        // lower bound; e.g. 300 remaining at 2.5 per second gives 120,000 ms, "00:02:00".
        int remaining = Math.abs(getRemainingTotalEntities());
        return pace <= 0 ? "" : duration((long) (remaining / pace * 1000));
    }

    /**
     * Entities to handle; negative while the entity list is still being generated.
     */
    public int getTotalInstancesToHandle() {
        long total = row == null ? 0 : row.getLong("total_entities");
        // While the status is GENERATE_IID_LIST, or the stored total is negative, this gives minus
        // the rows listed so far, e.g. -40 after 40 rows.
        return total >= 0 && !BatchProcessStatus.GENERATE_IID_LIST.name().equals(getBatchProcessStatus()) ? (int) total : -entities.size();
    }

    public int getTotalHandled() {
        return count(e -> e.handled());
    }

    public int estimatedEntitiesCount() {
        // ESTIMATED_ENTITIES_COUNT is parsed as a double and truncated, so "1.5e3" gives 1500; 0
        // when the value cannot be read.
        return Util.safeExecution(() -> (int) Double.parseDouble(data.args.get("ESTIMATED_ENTITIES_COUNT"))).orElse(0);
    }

    public int getTotalCompletedSuccessfully() {
        return count(e -> e.handled() && !e.failed());
    }

    public int getTotalFailed() {
        return count(Entity::failed);
    }

    /**
     * Negative (a lower bound) while the entity list is being generated.
     */
    public int getRemainingTotalEntities() {
        int total = getTotalInstancesToHandle();
        // With a known total of 100 and 30 handled this gives 70; while generating, with -40
        // listed and 10 handled, it gives -30; both floor at 0 in absolute value.
        return total >= 0 ? Math.max(0, total - getTotalHandled()) : -Math.max(0, -total - getTotalHandled());
    }

    public double getCompletedPercentageTotal() {
        // The absolute total makes the percentage relative to the rows listed so far while the
        // list is being generated.
        return percentage(getTotalHandled(), Math.abs(getTotalInstancesToHandle()));
    }

    public double getHandledPerSecTotalCurr() {
        return pace(e -> true, true);
    }

    public double getHandledPerSecTotalAvg() {
        return pace(e -> true, false);
    }

    public Map<String, Number> getAggregatedResults() {
        return aggregated(e -> true);
    }

    public Map<String, Number> getAggregatedResultsByNode(String node) {
        return aggregated(byNode(node));
    }

    public Map<String, Number> getAggregatedResultsByDC(String dc) {
        return aggregated(byDc(dc));
    }

    public List<String> getOrderedDCList() {
        // A TreeSet removes repeated DC names and sorts them; a node whose DC is unknown
        // contributes ''.
        return new ArrayList<>(new TreeSet<>(nodeDc.values()));
    }

    public List<String> getOrderedNodesPerDcList(String dc) {
        return nodeDc.entrySet().stream().filter(e -> e.getValue().equals(dc)).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * The node's even share of the entities not handled yet.
     */
    public int getRemainingEntitiesByNode(String node) {
        // Shares follow the node's index in sorted GUID order: 10 remaining over 3 nodes gives 4,
        // 3 and 3, the first 10 % 3 = 1 node taking one extra. A node not in the map gets 0, and a
        // negative remaining count gives negative shares.
        List<String> nodes = new ArrayList<>(nodeDc.keySet());
        int i = nodes.indexOf(node);
        if (i < 0) {
            return 0;
        }
        int remaining = getRemainingTotalEntities();
        int share = Math.abs(remaining) / nodes.size() + (i < Math.abs(remaining) % nodes.size() ? 1 : 0);
        return remaining < 0 ? -share : share;
    }

    public int getRemainingEntitiesByDC(String dc) {
        return getOrderedNodesPerDcList(dc).stream().mapToInt(this::getRemainingEntitiesByNode).sum();
    }

    public int getCompletedSuccessfullyByNode(String node) {
        return count(byNode(node).and(e -> e.handled() && !e.failed()));
    }

    public int getCompletedSuccessfullyByDC(String dc) {
        return count(byDc(dc).and(e -> e.handled() && !e.failed()));
    }

    public int getFailedByNode(String node) {
        return count(byNode(node).and(Entity::failed));
    }

    public int getFailedByDC(String dc) {
        return count(byDc(dc).and(Entity::failed));
    }

    public double getCompletedPercentageByNode(String node) {
        int handled = count(byNode(node).and(Entity::handled));
        // The node's whole is what it handled plus its share of the rest: 30 handled and a share
        // of 10 give 75.0.
        return percentage(handled, handled + Math.abs(getRemainingEntitiesByNode(node)));
    }

    public double getCompletedPercentageByDC(String dc) {
        int handled = count(byDc(dc).and(Entity::handled));
        return percentage(handled, handled + Math.abs(getRemainingEntitiesByDC(dc)));
    }

    public double getHandledPerSecByNodeCurr(String node) {
        return pace(byNode(node), true);
    }

    public double getHandledPerSecByNodeAvg(String node) {
        return pace(byNode(node), false);
    }

    public double getHandledPerSecByDCCurr(String dc) {
        return pace(byDc(dc), true);
    }

    public double getHandledPerSecByDCAvg(String dc) {
        return pace(byDc(dc), false);
    }

    private Predicate<Entity> byNode(String node) {
        // A null node matches nothing, and entities with no nodeid count for no node.
        return e -> node != null && node.equals(e.node());
    }

    private Predicate<Entity> byDc(String dc) {
        // Entities reach a DC only through the node that handled them, so rows with no node count
        // for no DC.
        return e -> e.node() != null && dc != null && dc.equals(nodeDc.get(e.node()));
    }

    private int count(Predicate<Entity> filter) {
        return (int) entities.stream().filter(filter).count();
    }

    private static double percentage(int part, int whole) {
        // A whole of 0 or less gives 0 instead of dividing.
        return whole <= 0 ? 0 : part * 100d / whole;
    }

    /**
     * Entities handled per second over the run, or (curr) over its last minute.
     */
    private double pace(Predicate<Entity> filter, boolean curr) {
        long duration = durationMillis();
        if (duration <= 0) {
            return 0;
        }
        if (!curr) {
            // Average: handled entities over the whole duration, e.g. 120 handled in 60,000 ms
            // gives 2.0 per second.
            return count(filter.and(Entity::handled)) * 1000d / duration;
        }
        long end = getEndTime() == null ? Time.now() : getEndTime().getTime();
        // The window is the last minute before the end, or before now while running, cut to the
        // duration for shorter runs: a 20 s run uses a 20 s window, so curr equals avg. Only
        // entities whose end_time falls strictly inside it count.
        long window = Math.min(PACE_WINDOW_MILLIS, duration);
        return count(filter.and(e -> e.handled() && e.end() > end - window)) * 1000d / window;
    }

    /**
     * The numbers of the succeeded entities' results summed by name, in a new mutable map.
     */
    private Map<String, Number> aggregated(Predicate<Entity> filter) {
        Map<String, Number> sums = new LinkedHashMap<>();
        // Only handled, non-failed entities contribute their stored results text to the sums.
        entities.stream().filter(filter.and(e -> e.handled() && !e.failed())).forEach(e -> BatchProcessStatisticsCollector.addResults(sums, e.results()));
        return sums;
    }
}
