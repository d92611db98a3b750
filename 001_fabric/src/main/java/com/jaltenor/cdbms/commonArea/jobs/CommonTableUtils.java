package com.jaltenor.cdbms.commonArea.jobs;

import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobStatus;
import com.jaltenor.cdbms.jobs.api.JobsApiUtils;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.cdbms.lut.SyncProperties;
import com.jaltenor.cdbms.lut.TableObject;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers of the common-table commands and jobs: table selection and job uids.
 */
public class CommonTableUtils {
    private CommonTableUtils() {
    }

    /**
     * A common table with whether its sync recurs and whether it has populations.
     */
    public static class CommonTableData {
        /**
         * Schema-qualified name.
         */
        public final String tableName;
        public final boolean isRecurring;
        public final boolean hasPopulations;

        public CommonTableData(String tableName, boolean isRecurring, boolean hasPopulations) {
            this.tableName = tableName;
            this.isRecurring = isRecurring;
            this.hasPopulations = hasPopulations;
        }
    }

    /**
     * True for the single-entry list ["all"], in any case.
     */
    public static boolean isAll(List<String> tables) {
        return tables != null && tables.size() == 1 && "all".equalsIgnoreCase(tables.get(0));
    }

    /**
     * Throws when a listed table is not a common table.
     */
    public static void validateCommonTables(List<String> tables) {
        if (tables == null || tables.isEmpty() || isAll(tables)) {
            return;
        }
        LUType ref = Fabric.tryGetRefType().orElseThrow(() -> new IllegalStateException("Reference LU was not found"));
        for (String t : tables) {
            if (ref.normalize(t).stream().noneMatch(ref.ludbObjects::containsKey)) {
                throw new IllegalArgumentException(String.format("'%s' is not a common table", t));
            }
        }
    }

    /**
     * The common tables with populations selected by LU and table names.
     */
    public static List<CommonTableData> getCommonTables(String luName, List<String> tables) {
        return getCommonTables(luName, tables, true);
    }

    /**
     * The reference LU's tables selected by the names (with or without schema; ["all"] is every one),
     * by the tables the LU names as references when luName is given (only those of them named, if names
     * are given too), or every one when neither is given; in the reference LU's order.
     */
    public static List<CommonTableData> getCommonTables(String luName, List<String> tables, boolean onlyWithPopulations) {
        Optional<LUType> ref = Fabric.tryGetRefType();
        if (ref.isEmpty()) {
            return new ArrayList<>();
        }
        boolean all = isAll(tables) || tables == null || tables.isEmpty();
        Set<String> named = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (!all) {
            tables.forEach(t -> named.addAll(ref.get().normalize(t)));
        }
        Set<String> ofLu = null;
        if (!Util.isEmpty(luName)) {
            ofLu = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (String t : Fabric.getTypeByName(luName).referenceTables) {
                ofLu.addAll(ref.get().normalize(t));
            }
        }
        List<CommonTableData> result = new ArrayList<>();
        for (LudbObject o : ref.get().ludbObjects.values()) {
            if ((!all && !named.contains(o.schemaAndTableName)) || (ofLu != null && !ofLu.contains(o.schemaAndTableName))) {
                continue;
            }
            TableObject table = (TableObject) o;
            boolean hasPopulations = !table.getEnabledTablePopulationObjects().isEmpty();
            if (hasPopulations || !onlyWithPopulations) {
                boolean recurring = table.getSyncProperties().getSyncMethod() == SyncProperties.SyncMethod.TimeInterval;
                result.add(new CommonTableData(o.schemaAndTableName, recurring, hasPopulations));
            }
        }
        return result;
    }

    /**
     * The given tables (upper-cased names) whose sync job is running now.
     */
    public static List<String> getRunningCommonTableSyncJobs(Set<String> tables) {
        String prefix = JobEntity.JobType.COMMONAREA_TABLE_SYNC.name() + "_";
        List<String> running = new ArrayList<>();
        for (JobEntity job : JobsApiUtils.select(JobEntity.JobType.COMMONAREA_TABLE_SYNC, JobEntity.JobType.COMMONAREA_TABLE_SYNC.name(), null)) {
            JobStatus status = job.getStatus();
            if ((status == JobStatus.IN_PROCESS || status == JobStatus.STOPPING) && job.getUid().startsWith(prefix)) {
                String table = job.getUid().substring(prefix.length());
                String upper = table.toUpperCase();
                if (tables.contains(upper) || tables.contains("COMMON." + upper)) {
                    running.add(table);
                }
            }
        }
        return running;
    }

    /**
     * The uid of the table's job of that type, e.g. "COMMONAREA_TABLE_SYNC_common.t1".
     */
    public static String createJobUID(String table, JobEntity.JobType type) {
        return type.name() + "_" + table;
    }
}
