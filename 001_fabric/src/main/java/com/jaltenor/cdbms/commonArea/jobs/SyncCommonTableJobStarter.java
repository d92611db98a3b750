package com.jaltenor.cdbms.commonArea.jobs;

import com.jaltenor.cdbms.DriverProperties;
import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.cdbms.commonArea.RefSyncSessionState;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiUtils;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.commonArea.common.config.CommonAreaConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts and stops the COMMONAREA_TABLE_SYNC jobs of the common tables.
 */
public class SyncCommonTableJobStarter {
    private static final Log log = Log.a(SyncCommonTableJobStarter.class);
    private static final JobEntity.JobType TYPE = JobEntity.JobType.COMMONAREA_TABLE_SYNC;
    private static final long STOP_WAIT_MS = 5000;

    private SyncCommonTableJobStarter() {
    }

    /**
     * Restarts the sync job of one table if it recurs (has an interval); a one-time sync is not run again.
     */
    public static void restartSyncCommonTableJobs(String table) {
        String uid = CommonTableUtils.createJobUID(table, TYPE);
        JobsApiUtils.select(TYPE, TYPE.name(), uid).stream().filter(j -> !Util.isEmpty(j.getExecutionInterval()))
                .forEach(j -> JobsApi.restart(TYPE, TYPE.name(), uid));
    }

    /**
     * Restarts the sync jobs of every common table; a non-null state forces a sync to its times.
     * Without a state only the recurring tables' jobs are (re)started.
     */
    public static void restartSyncCommonTablesJobs(RefSyncSessionState sessionState) {
        String interval = String.valueOf(DriverProperties.getInstance().BG_REF_SYNC_INTERVAL_SEC);
        Affinity affinity = Affinity.from(Configurator.load(CommonAreaConfig.class).SYNC_JOBS_AFFINITY);
        for (CommonTableUtils.CommonTableData t : CommonTableUtils.getCommonTables(null, Collections.singletonList("all"))) {
            if (sessionState == null && !t.isRecurring) {
                continue;
            }
            String uid = CommonTableUtils.createJobUID(t.tableName, TYPE);
            stop(uid);
            Map<String, String> args = new HashMap<>();
            args.put("common_table", t.tableName);
            if (sessionState != null) {
                args.put("force_sync", "true");
                args.put("ref_sync_session_state", sessionState.toJson());
            }
            JobsApi.start(TYPE, TYPE.name(), uid, args, affinity, t.isRecurring ? interval : null, false);
            log.info("Sync job of common table {} started", t.tableName);
        }
    }

    /**
     * Stops every common table sync job, waiting a while for each to end.
     */
    public static void stopSyncCommonTablesJobs() {
        stop(null);
    }

    private static void stop(String uid) {
        try {
            JobsApi.stop(TYPE, TYPE.name(), uid).waitForIt(STOP_WAIT_MS);
        } catch (Exception e) {
            log.warn("Failed to stop the common table sync jobs {}: {}", uid == null ? "" : uid, e.getMessage());
        }
    }
}
