package com.jaltenor.cdbms.commonArea.jobs;

import com.jaltenor.cdbms.jobs.JobEntity;

import java.util.List;
import java.util.Set;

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
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The common tables with populations selected by LU and table names.
     */
    public static List<CommonTableData> getCommonTables(String luName, List<String> tables) {
        return getCommonTables(luName, tables, true);
    }

    public static List<CommonTableData> getCommonTables(String luName, List<String> tables, boolean onlyWithPopulations) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The given tables (upper-cased names) whose sync job is running now.
     */
    public static List<String> getCurrentCommonaTblesRunningJobs(Set<String> tables) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The uid of the table's job of that type, e.g. "COMMONAREA_TABLE_SYNC_common.t1".
     */
    public static String createJobUID(String table, JobEntity.JobType type) {
        return type.name() + "_" + table;
    }
}
