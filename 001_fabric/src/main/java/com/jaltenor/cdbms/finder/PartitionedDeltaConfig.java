/*
 * Holds the settings of the partitioned_delta section as public fields with defaults.
 * Configurator.load(PartitionedDeltaConfig.class) reads them, and startPartitionedDeltaJobs adds
 * PARTITIONED_DELTA_JOB_AFFINITY to the affinity each job of an LU starts with.
 */
package com.jaltenor.cdbms.finder;

import com.jaltenor.fabric.common.ini.Settings;

/**
 * Settings of partitioned delta (pending source updates of proactive LUs, by IID range).
 */
@Settings.section("partitioned_delta")
public class PartitionedDeltaConfig extends Settings {
    @Settings.description("Failed syncs of an instance with pending updates before its updates move to _k2_delta_errors")
    public int SYNC_FAILURE_RETRIES_NUM = 3;

    /**
     * Added on top of the affinity passed to startPartitionedDeltaJobs, so it applies to the jobs
     * of every LU.
     */
    @Settings.description("Affinity added to every partitioned delta job")
    public String PARTITIONED_DELTA_JOB_AFFINITY = "";

    @Settings.description("With sync off, drop the pending updates of an attached instance instead of applying them")
    public boolean PARTITIONED_DELTA_DUMMY_SYNC = false;

    public PartitionedDeltaConfig() {
    }
}
