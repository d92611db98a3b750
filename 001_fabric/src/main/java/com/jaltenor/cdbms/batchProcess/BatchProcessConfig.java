/*
 * Declares the batch_process settings section; BatchProcessAPI reads it through Configurator.load,
 * and each public int field is one setting with its default.
 */
package com.jaltenor.cdbms.batchProcess;

import com.jaltenor.fabric.common.ini.Settings;

/**
 * Settings of the batch-process engine.
 */
@Settings.section("batch_process")
public class BatchProcessConfig extends Settings {
    @Settings.description("Maximum length of the job UID generated for an async batch command")
    public int COMMAND_JOB_UID_MAX_LENGTH = 100;

    @Settings.description("Maximum number of entity rows batch_details returns when no limit is given")
    public int BATCH_DETAIL_MAX_ROWS_SIZE = 1000;

    @Settings.description("Maximum number of batch workers per node")
    public int MAX_WORKERS_PER_NODE = 10;

    /**
     * BatchProcessAPI splits a run's entity ids into buckets of this size, raising 0 or less to 1;
     * each bucket becomes one async unit.
     */
    @Settings.description("Maximum number of entities one batch worker processes in a bucket")
    public int MAX_BATCH_SIZE_PROCESSING = 20;

    public BatchProcessConfig() {
    }
}
