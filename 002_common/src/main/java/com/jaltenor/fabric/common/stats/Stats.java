/*
 * Defines a fixed catalogue of metrics, each bound to a category, a unit, a text description and a
 * list of aggregation types. Values are recorded through the hit overloads on a constant. For
 * metrics with Unit.duration, hit first offers the value to DurationLog, then forwards the key and
 * value to the StatsNode obtained for that constant; value and reset read and clear through the
 * same node. Duration reads Time.now() when it is created and records the elapsed time once, into
 * whichever Stats constant is passed to done. Batch sums values per key locally and pushes the sum
 * and count to the node only when a key's count reaches the batch size or when flush is called, so
 * any remainder stays unrecorded until flush.
 */
package com.jaltenor.fabric.common.stats;

import com.jaltenor.fabric.common.Time;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Each constant is a distinct metric, and other code records against it by calling its instance
 * methods. Adding a metric means adding a constant with the four constructor arguments. The
 * trailing StatsType list on each constant is stored as given, including its order, and that order
 * varies between constants.
 */
public enum Stats {

    /**
     * The launch-step timing uses Unit.duration, so every hit on this constant passes through
     * DurationLog before reaching its StatsNode. It lists last rather than count or total.
     */
    init(StatsCategory.process, Unit.duration, "Fabric launch sequence - duration of each step and the total process",
            StatsType.last, StatsType.since, StatsType.timestamp),

    // Process total command metric
    fabricCommands(StatsCategory.actions, Unit.count, "Count of fabric commands executed",
            StatsType.count, StatsType.timestamp, StatsType.since),

    // Process failed command metric
    fabricCommandsErrors(StatsCategory.actions, Unit.count, "Count of fabric failed commands executed",
            StatsType.count, StatsType.timestamp, StatsType.since),

    // deploy metric per LU type
    solutionDeploy(StatsCategory.actions, Unit.duration, "Deployment count per solution LU",
            StatsType.count, StatsType.total, StatsType.average, StatsType.timestamp, StatsType.since),

    // cache table sweep per LU type
    tableSweep(StatsCategory.actions, Unit.count, "Cache table sweep per solution LU",
            StatsType.count, StatsType.total, StatsType.average, StatsType.timestamp, StatsType.since),

    // maintenance errors per schema
    maintenanceErrors(StatsCategory.actions, Unit.duration, "Maintenance errors per schema",
            StatsType.last, StatsType.totalLast, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.total, StatsType.since),

    // Keeping stats of the duration of the maintenance command for incremental vacuum
    maintenanceIncrementalVacuum(StatsCategory.actions, Unit.duration, "Maintenance incremental vacuum per schema",
            StatsType.last, StatsType.totalLast, StatsType.average, StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    // passive check point
    maintenancePassiveCheckPoint(StatsCategory.actions, Unit.duration, "Maintenance passive checkpoint per schema",
            StatsType.last, StatsType.totalLast, StatsType.average, StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    // truncate check point
    maintenanceTruncateCheckPoint(StatsCategory.actions, Unit.duration, "Maintenance truncate checkpoint per schema",
            StatsType.last, StatsType.totalLast, StatsType.average, StatsType.total, StatsType.count, StatsType.timestamp, StatsType.since),

    //to count the number of active calls to the web service
    webserviceCurrentRequests(StatsCategory.transactions, Unit.count, "Active calls to user functions by web services",
            StatsType.total, StatsType.timestamp, StatsType.since),

    //to count the number of calls to the web service
    webserviceCalls(StatsCategory.transactions, Unit.duration, "Calls to user functions by web services, total and average in milliseconds",
            StatsType.count, StatsType.total, StatsType.average, StatsType.timestamp, StatsType.since),

    //to count the number of failed calls to the web service
    webserviceErrors(StatsCategory.transactions, Unit.duration, "Failed calls to user functions by web services, total and average in milliseconds",
            StatsType.count, StatsType.total, StatsType.average, StatsType.timestamp, StatsType.since),

    // Simple LUI query total duration
    simpleLUIQueries(StatsCategory.transactions, Unit.duration, "Duration of simple LUI queries, per LU Type/Ref",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    /**
     * The three JDBC session metrics keep last and totalLast under Unit.count, so hit forwards
     * their values straight to StatsNode with no DurationLog call. A value other than 1 needs
     * hit(long) or hit(String, long), because hit() and hit(String) always pass 1.
     */
    jdbcActiveSessions(StatsCategory.resources, Unit.count, "Number of active JDBC sessions",
            StatsType.last, StatsType.totalLast, StatsType.timestamp, StatsType.since),
    jdbcIdleSessions(StatsCategory.resources, Unit.count, "Number of idle JDBC sessions",
            StatsType.last, StatsType.totalLast, StatsType.timestamp, StatsType.since),
    jdbcMaxSessions(StatsCategory.resources, Unit.count, "Max number of JDBC sessions. Can be used to compare to the active sessions to calculate the ",
            StatsType.last, StatsType.totalLast, StatsType.timestamp, StatsType.since),

    // Worker threads total and per type
    workerThreads(StatsCategory.resources, Unit.count, "Number of worker threads, total and per worker type",
            StatsType.total, StatsType.timestamp, StatsType.since),

    // Logical unit count
    logicalUnitType(StatsCategory.resources, Unit.count, "Number of total logical unit types in the system",
            StatsType.last, StatsType.timestamp, StatsType.since),

    // Loader statistics
    loaderQueue(StatsCategory.actions, Unit.count, "Current size of the queue and total of poll/put operations",
            StatsType.total, StatsType.count, StatsType.timestamp, StatsType.since),
    /**
     * loaderTotal, loaderFailed and loaderSuccess list only count beside timestamp and since, with
     * no total or average.
     */
    loaderTotal(StatsCategory.actions, Unit.count, "Total msg handled by this loader access", StatsType.count,
            StatsType.timestamp, StatsType.since),
    loaderFailed(StatsCategory.actions, Unit.count, "Fail msg in this loader access", StatsType.count,
            StatsType.timestamp, StatsType.since),
    loaderSuccess(StatsCategory.actions, Unit.count, "Success msg in this loader access", StatsType.count,
            StatsType.timestamp, StatsType.since),
    /**
     * loaderInFlight lists both count and total, unlike the three loader constants just above it.
     */
    loaderInFlight(StatsCategory.actions, Unit.count, "The number of messages that are currently processed by the loader target DB", StatsType.count,
            StatsType.total, StatsType.timestamp, StatsType.since),

    // Active Cassandra cluster and session count
    cassandraCluster(StatsCategory.resources, Unit.count, "Number of active Cassandra Clusters",
            StatsType.total, StatsType.count, StatsType.timestamp, StatsType.since),
    cassandraSession(StatsCategory.resources, Unit.count, "Number of active Cassandra Sessions",
            StatsType.total, StatsType.count, StatsType.timestamp, StatsType.since),

    /**
     * fabricTask and fabricTaskThread pair last with count under Unit.count, while fabricTaskAbort
     * below keeps count alone.
     */
    fabricTask(StatsCategory.resources, Unit.count, "Number of active fabric tasks",
            StatsType.last, StatsType.count, StatsType.timestamp, StatsType.since),
    fabricTaskThread(StatsCategory.resources, Unit.count, "Number of active fabric task threads",
            StatsType.last, StatsType.count, StatsType.timestamp, StatsType.since),
    fabricTaskAbort(StatsCategory.resources, Unit.count, "Number of task abort",
            StatsType.count, StatsType.timestamp, StatsType.since),

    // Bytes of micro databases cached, per schema
    mdbCacheBytes(StatsCategory.mdb, Unit.bytes, "Bytes of LUI micro databases cached (not in use), per schema",
            StatsType.total, StatsType.timestamp, StatsType.since),

    // Count of micro databases cached, per schema
    mdbCacheCount(StatsCategory.mdb, Unit.count, "Count of LUI micro databases cached (not in use), per schema",
            StatsType.last, StatsType.timestamp, StatsType.since),

    // Fetch of mdb from storage, bytes and count, per schema
    mdbFetchBytes(StatsCategory.mdb, Unit.bytes, "Bytes (uncompressed) and count of mdb read from storage, per schema",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    // Latency of fetch
    mdbFetchDuration(StatsCategory.mdb, Unit.duration, "Duration and count of mdb read from storage, per schema",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    // Latency of no-version fetch
    mdbFetchNoNewVersion(StatsCategory.mdb, Unit.duration, "Duration and count of mdb fetch from storage where the cache was up to date, per schema",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    // Latency of no-instance fetch
    mdbFetchNoInstance(StatsCategory.mdb, Unit.duration, "Duration and count of mdb fetch from storage where no instance was avaialable, per schema",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    // Latency of fetch that resulted in an exception
    mdbFetchErrors(StatsCategory.mdb, Unit.duration, "Duration and count of mdb fetch from storage resulting in exception, per schema",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    // Latency of successful mdb attach
    mdbAttachDuration(StatsCategory.mdb, Unit.duration, "Duration and count of successful mdb attach, per schema",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    // Latency of mdb attach that failed with error code
    mdbAttachError(StatsCategory.mdb, Unit.duration, "Duration and count of mdb attach that resulted in an error, per schema",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    // Save of MDB to storage, bytes and count, per schema
    mdbSaveBytes(StatsCategory.mdb, Unit.bytes, "Bytes (uncompressed) and count of mdb saved to storage, per schema",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    // Latency of save
    mdbSaveDuration(StatsCategory.mdb, Unit.duration, "Duration and count of mdb saved to storage, per schema",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    // Latency of save where an exception occurred
    mdbSaveErrors(StatsCategory.mdb, Unit.duration, "Duration and count of mdb saved to storage resulting in exception, per schema",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    // Latency of vacuum operation above thresholds
    mdbVacuumDuration(StatsCategory.mdb, Unit.duration, "Duration of vacuum done on mdb above thresholds",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    // Bytes reclaimed by the vacuum operation
    mdbVacuumReclaim(StatsCategory.mdb, Unit.bytes, "Number of bytes reclaimed by mdb vacuum operations",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    // Count of errors in mdb Vacuum
    mdbVacuumErrors(StatsCategory.mdb, Unit.count, "Number of errors in mdb Vacuum",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    // Duration spent in read locking the mdb
    mdbReadLockDuration(StatsCategory.mdb, Unit.duration, "Time spent in read locking the mdb",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp),

    // Duration spent in write locking the mdb
    mdbWriteLockDuration(StatsCategory.mdb, Unit.duration, "Time spent in write locking the mdb",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp),

    // Duration spent trying to receive a session from the session pool
    mdbSessionFromPoolDuration(StatsCategory.mdb, Unit.duration, "Time spent successfully waiting for a session from the mdb session pool",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp),

    // Duration spent in wal-checkpoint before saving mdb to storage
    mdbSaveWalCheckpointDuration(StatsCategory.mdb, Unit.duration, "Time spent successfully in wal-checkpoint before mdb save",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp),

    // Number of attempts in wal-checkpoint before saving mdb to storage
    mdbSaveWalCheckpointAttempts(StatsCategory.mdb, Unit.count, "Number of attempts for successful in wal-checkpoint before mdb save",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp),

    // Duration spent in wal-checkpoint failures before saving mdb to storage
    mdbSaveWalCheckpointFailures(StatsCategory.mdb, Unit.duration, "Duration and count of mdb wal checkpoint failures before mdb save",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp),

    // Number of active prepared statements
    mdbActivePreparedStatements(StatsCategory.mdb, Unit.count, "The number of active prepared statements, including the ones in the prepared statement cache",
            StatsType.last, StatsType.totalLast, StatsType.timestamp, StatsType.since),

    // Number of active non prepared statements
    mdbActiveStatements(StatsCategory.mdb, Unit.count, "The number of active statements (non prepared)",
            StatsType.last, StatsType.totalLast, StatsType.timestamp, StatsType.since),

    // Number of active result sets
    mdbActiveResultSets(StatsCategory.mdb, Unit.count, "The number of active result sets",
            StatsType.last, StatsType.totalLast, StatsType.timestamp, StatsType.since),

    // The amount of memory being used by the mdb globally
    mdbPerfMemoryUsed(StatsCategory.mdbPerf, Unit.bytes, "The amount of memory being used by the mdb globally",
            StatsType.last, StatsType.since, StatsType.timestamp),

    // Largest memory allocation request handed to the mdb globally
    mdbPerfMaxMemoryRequestSize(StatsCategory.mdbPerf, Unit.bytes, "Largest memory allocation request handed to the mdb globally",
            StatsType.last, StatsType.since, StatsType.timestamp),

    // Total number of separate memory allocation requests currently checked out
    mdbPerfMemoryRequestsCount(StatsCategory.mdbPerf, Unit.count, "Total number of separate memory allocation requests currently checked out",
            StatsType.last, StatsType.since, StatsType.timestamp),

    // Global largest memory allocation request handed to the pagecache memory allocator.
    mdbPerfMaxPageCacheRequestSize(StatsCategory.mdbPerf, Unit.bytes, "Global largest memory allocation request handed to the pagecache memory allocator",
            StatsType.last, StatsType.since, StatsType.timestamp),

    // Total number of pages used out of the pagecache memory allocator
    mdbPerfPageCacheCount(StatsCategory.mdbPerf, Unit.count, "Total number of pages used out of the pagecache memory allocator",
            StatsType.last, StatsType.since, StatsType.timestamp),

    // Total number of bytes of page cache allocation which could not be satisfied and where forced to overflow to a new memory allocation request
    mdbPerfPageCacheOverflow(StatsCategory.mdbPerf, Unit.bytes, "Total number of bytes of page cache allocation which could not be satisfied and where forced to overflow to a new memory allocation request",
            StatsType.last, StatsType.since, StatsType.timestamp),

    // The approximate number of bytes of memory used by all caches.
    mdbPerfCacheUsed(StatsCategory.mdbPerf, Unit.bytes, "The approximate number of bytes of memory used by all caches",
            StatsType.last, StatsType.since, StatsType.timestamp),

    // Total number of cache hits that have occurred
    mdbPerfCacheHit(StatsCategory.mdbPerf, Unit.count, "Total number of cache hits that have occurred",
            StatsType.last, StatsType.since, StatsType.timestamp),

    // Total number of cache misses that have occurred
    mdbPerfCacheMiss(StatsCategory.mdbPerf, Unit.count, "Total number of cache misses that have occurred",
            StatsType.last, StatsType.since, StatsType.timestamp),

    // The approximate number of bytes of memory used to store all the schemas
    mdbPerfSchemaUsed(StatsCategory.mdbPerf, Unit.bytes, "The approximate number of bytes of memory used to store all the schemas",
            StatsType.last, StatsType.since, StatsType.timestamp),

    // The approximate number of bytes of memory used by all the prepared statements.
    mdbPerfStmtUsed(StatsCategory.mdbPerf, Unit.bytes, "The approximate number of bytes of memory used by all the prepared statements",
            StatsType.last, StatsType.since, StatsType.timestamp),

    // Common area update metric
    commonUpdate(StatsCategory.transactions, Unit.count, "Common area update messages count per table",
            StatsType.count, StatsType.timestamp, StatsType.since),

    // Common area transaction/commit metric
    commonTransactions(StatsCategory.transactions, Unit.count, "Common area transaction/commit count per table",
            StatsType.count, StatsType.timestamp, StatsType.since),

    // Common area kafka read messages metric
    commonKafkaRead(StatsCategory.transactions, Unit.count, "Common area Kafka message read count per table",
            StatsType.count, StatsType.timestamp, StatsType.since),

    // Common area kafka message commit metric
    commonKafkaCommit(StatsCategory.transactions, Unit.count, "Common area Kafka commit count per table",
            StatsType.count, StatsType.timestamp, StatsType.since),

    // Common area snapshot/bulk
    commonSnapshot(StatsCategory.transactions, Unit.count, "Common area snapshot bulk and statement count per table",
            StatsType.last, StatsType.totalLast, StatsType.average, StatsType.count, StatsType.total, StatsType.timestamp,
            StatsType.since),
    // Common area snapshot duration
    commonSnapshotDuration(StatsCategory.transactions, Unit.duration, "Common area snapshot duration per table",
            StatsType.last, StatsType.totalLast, StatsType.average, StatsType.total, StatsType.count, StatsType.timestamp,
            StatsType.since),

    // process bulk duration
    commonMessagesBulkProcessDuration(StatsCategory.transactions, Unit.duration, "Common area process bulk messages duration, including failures and retries",
            StatsType.last, StatsType.average, StatsType.total, StatsType.count, StatsType.timestamp, StatsType.since),

    // Common area ref_cancel metric
    commonRefCancel(StatsCategory.transactions, Unit.count, "Common area ref_cancel command execution count per table",
            StatsType.count, StatsType.timestamp, StatsType.since),

    // Sqlite attach
    sqliteAttach(StatsCategory.transactions, Unit.count, "Number of sqlite attaches performed, total and per LUType",
            StatsType.count, StatsType.timestamp, StatsType.since),

    // Sqlite detach
    sqliteDetach(StatsCategory.transactions, Unit.count, "Number of sqlite detaches performed, total and per LUType",
            StatsType.count, StatsType.timestamp, StatsType.since),

    // population sync metric
    populationSync(StatsCategory.transactions, Unit.duration, "Total duration of population sync performed, total and per population",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    // lu population sync metric
    luPopulationSync(StatsCategory.transactions, Unit.duration, "Total duration of LU populations sync performed, total and per LU",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    // LUI get metric
    getDuration(StatsCategory.transactions, Unit.duration, "Total duration of 'get' performed, total and per LU",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    // Parser start metric
    parserStart(StatsCategory.transactions, Unit.count, "Parser start per type and total",
            StatsType.count, StatsType.timestamp, StatsType.since),

    // Parser duration metric
    parserDuration(StatsCategory.transactions, Unit.duration, "Total duration of parser execution per type and total",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    /**
     * The queued and inserted batch metrics both keep count and total under Unit.count. A Batch
     * obtained from them can therefore push a summed row number together with a count in one
     * StatsNode call.
     */
    parserBatchQueued(StatsCategory.transactions, Unit.count, "Total number of rows and batches queued by the batch insert system",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    parserBatchInsert(StatsCategory.transactions, Unit.count, "Total number of rows and batches inserted by the batch insert system",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    // System jobs metric
    systemJobs(StatsCategory.transactions, Unit.count, "Current handled jobs per type and total",
            StatsType.total, StatsType.timestamp, StatsType.since),

    /**
     * Unlike systemJobs just above, which lists total only, this one keeps count.
     */
    systemJobsExecution(StatsCategory.transactions, Unit.count, "Job execution count per job name, type and total",
            StatsType.count, StatsType.timestamp, StatsType.since),

    /**
     * The three batch process counters are declared with Unit.duration. Each hit on them therefore
     * calls DurationLog.logIfNeeded before StatsNode, even though their names say counter.
     */
    batchProcessFailedCounter(StatsCategory.transactions, Unit.duration, "Failed entities by batch process, total and average in milliseconds",
            StatsType.count, StatsType.total, StatsType.average, StatsType.timestamp, StatsType.since),

    batchProcessCompletedSuccessfullyCounter(StatsCategory.transactions, Unit.duration, "Completed successfully entities by batch process, total and average in milliseconds",
            StatsType.count, StatsType.total, StatsType.average, StatsType.timestamp, StatsType.since),

    batchProcessFatalFailedCounter(StatsCategory.transactions, Unit.duration, "Fatal failures entities by batch process. Those entities will be handled in another node, total and average in milliseconds",
            StatsType.count, StatsType.total, StatsType.average, StatsType.timestamp, StatsType.since),

    // CDC stats
    cdcOpenTransactions(StatsCategory.cdc, Unit.count, "Count of cdc open transactions",
            StatsType.timestamp, StatsType.since, StatsType.total),

    /**
     * cdcClosedTransactions keeps count, while cdcOpenTransactions above keeps total and no count.
     */
    cdcClosedTransactions(StatsCategory.cdc, Unit.count, "Count of cdc ever closed transactions",
            StatsType.count, StatsType.timestamp, StatsType.since),

    /**
     * cdcWaitTime is the only cdc metric with Unit.duration, so only its hits go through
     * DurationLog.
     */
    cdcWaitTime(StatsCategory.cdc, Unit.duration, "How much time a transaction has to wait for cdc to finish",
            StatsType.last, StatsType.average, StatsType.timestamp, StatsType.since, StatsType.count, StatsType.total),

    /**
     * Published messages are listed with total and without count.
     */
    cdcPublishMessages(StatsCategory.cdc, Unit.count, "Count of success publish messages",
            StatsType.timestamp, StatsType.since, StatsType.total),

    cdcFailedTx(StatsCategory.cdc, Unit.count, "Count of failed cdc transactions",
            StatsType.count, StatsType.timestamp, StatsType.since),

    // Search loader stats
    searchLoaderRead(StatsCategory.search, Unit.duration, "Duration of search loader's read operation",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    /**
     * The insert, update and delete durations share the same six types as searchLoaderRead.
     * searchLoaderErrors below is the one search metric with Unit.count, and its hits skip
     * DurationLog.
     */
    searchLoaderInsert(StatsCategory.search, Unit.duration, "Duration of search loader's insert operation",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    searchLoaderUpdate(StatsCategory.search, Unit.duration, "Duration of search loader's update operation",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    searchLoaderDelete(StatsCategory.search, Unit.duration, "Duration of search loader's delete operation",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    searchLoaderErrors(StatsCategory.search, Unit.count, "Count of search loader errors",
            StatsType.count, StatsType.timestamp, StatsType.since),

    // IID finder metric
    selectQueries(StatsCategory.iidFinder, Unit.count, "iidFinder select queries per table",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    /**
     * The select, update and delete query metrics and the change-event metrics after them all keep
     * count and total under Unit.count.
     */
    updateQueries(StatsCategory.iidFinder, Unit.count, "iidFinder insert/update queries per table",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    deleteQueries(StatsCategory.iidFinder, Unit.count, "iidFinder delete queries per table",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    replicateSent(StatsCategory.iidFinder, Unit.count, "Replicate requests sent per LU type",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    iidChanged(StatsCategory.iidFinder, Unit.count, "Instance id changed events per LU type",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    parentKeyChanged(StatsCategory.iidFinder, Unit.count, "Parent key changed events per LU type",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    primaryKeyChanged(StatsCategory.iidFinder, Unit.count, "Primary key changed events per LU type",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    childKeyChanged(StatsCategory.iidFinder, Unit.count, "Primary key changed events per LU type",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    /**
     * kafkaReadTotal lists last, totalLast and total together under Unit.duration, so each hit
     * also reaches DurationLog.
     */
    kafkaReadTotal(StatsCategory.iidFinder, Unit.duration, "Kafka read total, average per poll for all iidFinder topics",
            StatsType.count, StatsType.last, StatsType.totalLast, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    /**
     * kafkaHandleRatio has no count entry; it keeps only last, totalLast, average and total.
     */
    kafkaHandleRatio(StatsCategory.iidFinder, Unit.count, "Kafka handling ratio per second for all iidFinder topics",
            StatsType.last, StatsType.totalLast, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    /**
     * The three partitioned delta timing metrics use Unit.duration, while the four counts after
     * them use Unit.count. Only the first group is passed to DurationLog.
     */
    partitionedDeltaStoreOffset(StatsCategory.iidFinder, Unit.duration, "Partitioned Delta: save offset of topic/partition to Cassandra for LU",
            StatsType.count, StatsType.total, StatsType.average, StatsType.timestamp, StatsType.since),

    partitionedDeltaJobProcess(StatsCategory.iidFinder, Unit.duration, "Partitioned Delta: Job processing for LU",
            StatsType.count, StatsType.total, StatsType.average, StatsType.timestamp, StatsType.since),

    partitionedDeltaSyncProcess(StatsCategory.iidFinder, Unit.duration, "Partitioned Delta: Sync process duration for LU",
            StatsType.count, StatsType.total, StatsType.average, StatsType.timestamp, StatsType.since),

    // Partitioned Delta
    partitionedDeltaInsert(StatsCategory.iidFinder, Unit.count, "Partitioned Delta: Number of updates were written for LU",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    partitionedDeltaDelete(StatsCategory.iidFinder, Unit.count, "Partitioned Delta: number of updates processed and deleted for LU",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    partitionedDeltaSyncSuccess(StatsCategory.iidFinder, Unit.count, "Partitioned Delta: number of successful sync for LU",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    partitionedDeltaSyncFail(StatsCategory.iidFinder, Unit.count, "Partitioned Delta: number of failed sync for LU",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    /**
     * iidMessageDelay is a duration metric, so each delay passed to hit is offered to
     * DurationLog.logIfNeeded in addition to being recorded in its node.
     */
    iidMessageDelay(StatsCategory.iidFinder, Unit.duration, "iidFinder - last message delay between creation and process time in ms for topic.partition",
            StatsType.last, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    /**
     * The queue size for a topic.partition is a count metric with last, average and total, so its
     * hits bypass DurationLog.
     */
    iidKafkaWaitMessageCount(StatsCategory.iidFinder, Unit.count, "iidFinder - messages count in kafka queue for topic.partition",
            StatsType.last, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    // Lazy Commit
    lazyCommitLoad(StatsCategory.actions, Unit.count, "loaded session to the cache",
            StatsType.count, StatsType.timestamp, StatsType.since),
    /**
     * Like lazyCommitLoad, this constant and the three below it keep only count, timestamp and
     * since.
     */
    lazyCommitRemove(StatsCategory.actions, Unit.count, "session removed from lazy commit cache",
            StatsType.count, StatsType.timestamp, StatsType.since),
    lazyCommitAcquire(StatsCategory.actions, Unit.count, "session acquired from lazy commit cache",
            StatsType.count, StatsType.timestamp, StatsType.since),
    lazyCommitRelease(StatsCategory.actions, Unit.count, "session released back to lazy commit cache",
            StatsType.count, StatsType.timestamp, StatsType.since),
    lazyCommitCommit(StatsCategory.actions, Unit.count, "number of lazy commits",
            StatsType.count, StatsType.timestamp, StatsType.since),

    /**
     * The ioSession metrics and httpGetToken keep count and total under Unit.count.
     */
    ioSessionCount(StatsCategory.actions, Unit.count, "The number of outstanding ioSessions",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),
    ioSessionAccessCount(StatsCategory.actions, Unit.count, "The number of outstanding ioSessions access objects",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),
    httpGetToken(StatsCategory.actions, Unit.count, "Calls to http get token",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    totalDispatchedMessages(StatsCategory.iidFinder, Unit.count, "iidFinder - messages dispatched to the stream sync workers",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    /**
     * dispatchDuration is the only duration metric among the dispatch and receive counters around
     * it.
     */
    dispatchDuration(StatsCategory.iidFinder, Unit.duration, "iidFinder - duration of dispatching a message to the stream sync workers",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    totalRecievedMessages(StatsCategory.iidFinder, Unit.count, "iidFinder - messages received by the json convertor",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    /**
     * Skipped messages keep total but not count, while iifUserFilterAdded below keeps both.
     */
    iifUserFilterSkipped(StatsCategory.iidFinder, Unit.count, "Number of messages skipped by iidFinder user filter for LU",
            StatsType.total, StatsType.timestamp, StatsType.since),

    iifUserFilterAdded(StatsCategory.iidFinder, Unit.count, "Number of messages added by iidFinder user filter for LU",
            StatsType.count, StatsType.total, StatsType.timestamp, StatsType.since),

    /**
     * The thread pool's waiting and execution times are durations, so both go through DurationLog
     * on every hit.
     */
    threadPoolWaiting(StatsCategory.resources, Unit.duration, "ThreadPool thread wait duration",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    threadPoolExecution(StatsCategory.resources, Unit.duration, "ThreadPool execution duration",
            StatsType.count, StatsType.average, StatsType.total, StatsType.timestamp, StatsType.since),

    /**
     * The broadway flow, stage and loop metrics share one type list and Unit.duration. They differ
     * only in which constant is hit, and the key given to hit is passed unchanged to both
     * DurationLog and StatsNode.
     */
    broadwayFlow(StatsCategory.broadway, Unit.duration, "The execution duration of a broadway flow",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    broadwayStage(StatsCategory.broadway, Unit.duration, "The execution duration of a broadway stage (flow.stage)",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    broadwayLoop(StatsCategory.broadway, Unit.duration, "The execution duration of a broadway loop (flow.stage)",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    /**
     * The six cassandra query metrics from here to cassandraDDL are durations. cassandraErrors is
     * their count-unit counterpart and bypasses DurationLog.
     */
    cassandraUndefined(StatsCategory.cassandra, Unit.duration, "Duration of cassandra undefined query",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    cassandraSelect(StatsCategory.cassandra, Unit.duration, "Duration of cassandra select query",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    cassandraInsert(StatsCategory.cassandra, Unit.duration, "Duration of cassandra insert query",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    cassandraUpdate(StatsCategory.cassandra, Unit.duration, "Duration of cassandra update query",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    cassandraDelete(StatsCategory.cassandra, Unit.duration, "Duration of cassandra delete query",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    cassandraDDL(StatsCategory.cassandra, Unit.duration, "Duration of cassandra data definition language (ddl) - create, alter, drop, truncate",
            StatsType.last, StatsType.average, StatsType.count, StatsType.timestamp, StatsType.since, StatsType.total),

    cassandraErrors(StatsCategory.cassandra, Unit.count, "Count of cassandra failed queries",
            StatsType.count, StatsType.timestamp, StatsType.since),

    /**
     * StatsType.values() returns a new array holding every StatsType constant in declaration
     * order, so customStats lists all aggregation types. As a count metric, its hits never reach
     * DurationLog.
     */
    customStats(StatsCategory.custom, Unit.count, "Custom solution statistics", StatsType.values()),

    /**
     * The lone semicolon ends the constant list so the fields and methods below can follow; the
     * last constant keeps its trailing comma.
     */
    ;

    /**
     * The constructor sets these fields once and they stay package-visible. info is descriptive
     * text only, while unit is read by hit to decide whether DurationLog is called.
     */
    final String info;
    final Unit unit;
    /**
     * The array is stored without copying. For customStats it is the array returned by
     * StatsType.values(), which is a new one on each call.
     */
    final StatsType[] types;
    final StatsCategory category;

    /**
     * The argument order is category, unit, info, then the aggregation types, which differs from
     * the field declaration order above. Swapping the first two would not compile, because they
     * are distinct enum types.
     */
    Stats(StatsCategory category, Unit unit, String info, StatsType... types) {
        this.category = category;
        this.unit = unit;
        this.info = info;
        this.types = types;
    }

    /**
     * Records an increment of 1 under a null key, for metrics tracked without a per-key breakdown.
     */
    public void hit() {
        hit(null, 1L, null);
    }

    /**
     * Records v under a null key. For a duration metric, v is also offered to DurationLog.
     */
    public void hit(long v) {
        hit(null, v, null);
    }

    /**
     * Uses the literal 1, widened to long, so each call counts one event under key.
     */
    public void hit(String key) {
        hit(key, 1, null);
    }

    /**
     * No additional data is given, so DurationLog receives null for it.
     */
    public void hit(String key, long v) {
        hit(key, v, null);
    }

    /**
     * @param key                          a key of any object (e.g lu type)
     * @param v                            the value to record
     * @param thresholdCrossAdditionalData for duration stats only,
     *                                     additional data passed to the duration log
     */
    public void hit(String key, long v, String thresholdCrossAdditionalData) {
        // Only duration-unit metrics are offered to DurationLog, and this happens before the value
        // is recorded in the node. For other units, thresholdCrossAdditionalData is dropped.
        // Whether anything is actually logged is decided inside logIfNeeded.
        if (unit == Unit.duration) {
            DurationLog.instance.logIfNeeded(this, key, v, thresholdCrossAdditionalData);
        }
        // StatsNode.get is called with this constant on every hit. All hit overloads,
        // Duration.done and Batch therefore reach the same node for a given metric.
        StatsNode.get(this).hit(key, v);
    }

    /**
     * Reads one aggregation for key from the leaf that findLeaf returns. The type is passed
     * straight through, so asking for a type the constant does not list is left to the node to
     * handle.
     */
    public long value(StatsType type, String key) {
        return StatsNode.get(this).findLeaf(key).value(type);
    }

    /**
     * Clears what the node holds for key. Pending sums held in any Batch are untouched and still
     * arrive when that Batch pushes them.
     */
    public void reset(String key) {
        StatsNode.get(this).reset(key);
    }

    /**
     * The static start methods are not tied to a constant: the Duration they return learns which
     * metric to record into only when done is given one. This overload leaves both key and
     * additional data null.
     */
    public static com.jaltenor.fabric.common.stats.Stats.Duration start() {
        return new com.jaltenor.fabric.common.stats.Stats.Duration(null, null);
    }

    /**
     * The key is stored now and used when done records the elapsed time.
     */
    public static com.jaltenor.fabric.common.stats.Stats.Duration start(String key) {
        return new com.jaltenor.fabric.common.stats.Stats.Duration(key, null);
    }

    /**
     * The additional data is kept until done and reaches DurationLog only if the Stats passed to
     * done has Unit.duration.
     */
    public static com.jaltenor.fabric.common.stats.Stats.Duration start(String key, String thresholdCrossAdditionalData) {
        return new com.jaltenor.fabric.common.stats.Stats.Duration(key, thresholdCrossAdditionalData);
    }

    /**
     * A single-use stopwatch: construction reads Time.now(), and done records the elapsed time
     * once. Instances come only from the static start methods, because the constructor is private.
     */
    public static class Duration {
        private final String key;
        /**
         * The field initializer runs at construction, so timing begins when start is called, not
         * when done is called.
         */
        private final long start = Time.now();
        /**
         * -1 marks a measurement that has not finished yet; any other value is the cached result
         * of the first done call.
         */
        private long duration = -1L;
        private final String thresholdCrossAdditionalData;

        private Duration(String key, String thresholdCrossAdditionalData) {
            this.key = key;
            this.thresholdCrossAdditionalData = thresholdCrossAdditionalData;
        }

        public long done(Stats stats) {
            // A second or later call returns the first result and records nothing, even if a
            // different Stats is passed, so one measurement is counted only once.
            if (duration != -1) {
                return duration;
            }
            // For example, a start reading of 1000 and a done reading of 1250 give 250, which is
            // recorded through hit(key, 250, data) and returned. The time unit is whatever
            // Time.now() returns.
            duration = Time.now() - start;
            // Going through Stats.hit means the value is offered to DurationLog when the target
            // metric has Unit.duration, and is recorded without that log for other units.
            stats.hit(key, duration, thresholdCrossAdditionalData);
            return duration;
        }
    }

    /**
     * Uses a batch size of 10000, so nothing reaches the node for a key until 10000 values have
     * been added or flush is called.
     */
    public Batch batchReport() {
        return batchReport(10000);
    }

    /**
     * Keys are pushed unchanged, because the one-argument Batch constructor supplies an identity
     * key function.
     */
    public Batch batchReport(int batchSize) {
        return new Batch(batchSize);
    }

    /**
     * key maps each raw key to the key used in the node. It is applied only when a sum is pushed,
     * so raw keys that map to one node key are still summed separately and pushed as separate
     * hits.
     */
    public Batch batchReport(int batchSize, Function<String, String> key) {
        return new Batch(batchSize, key);
    }

    /**
     * An inner, non-static class: each Batch is bound through Stats.this to the constant it was
     * created from, and keeps its own pending sums. Those sums are invisible to value until they
     * are pushed.
     */
    public class Batch {
        /**
         * Each array holds the pending count at index 0 and the running sum at index 1 for one raw
         * key.
         */
        private final Map<String, long[]> state = new HashMap<>();
        /**
         * Values recorded with a null key accumulate here instead of in the map.
         */
        private final long[] nokey = {0, 0};
        private final Function<String, String> keyCalc;
        private final int batchSize;

        public Batch(int batchSize) {
            this(batchSize, s -> s);
        }

        /**
         * batchSize is not checked. With a value of 1 or less, every hit pushes at once, because
         * the count after incrementing is at least 1.
         */
        public Batch(int batchSize, Function<String, String> keyCalc) {
            this.keyCalc = keyCalc;
            this.batchSize = batchSize;
        }

        /**
         * Accumulates v under the null key, which means into nokey.
         */
        public void hit(long v) {
            hit(null, v);
        }

        public void hit(String key, long v) {
            // A new key gets a zeroed two-element array. The map keeps the entry after a push,
            // with both slots reset to 0.
            long[] s = key == null ? nokey : state.computeIfAbsent(key, k -> new long[2]);
            hit(key, s, v);
        }

        private void hit(String key, long[] s, long v) {
            // The sum is added first, then the count is incremented and compared, so the value
            // that reaches batchSize is included in the push. With batchSize 3 and values 5, 7 and
            // 2 under one key, the third hit finds count 3 and sum 14, pushes sum 14 with count 3,
            // and resets the array to {0, 0}.
            s[1] += v;
            if ((s[0] += 1) >= batchSize) {
                // Resetting after the push keeps a value from being sent twice; the next value
                // starts a fresh batch.
                update(key, s);
                s[0] = 0;
                s[1] = 0;
            }
        }

        private void update(String k, long[] s) {
            // Sends the sum and count in one node call, bypassing Stats.hit, so batched values
            // never reach DurationLog even for a duration metric. For the null key, keyCalc is
            // applied to null, and the default identity function returns null.
            StatsNode.get(Stats.this).hit(keyCalc.apply(k), s[1], s[0]);
        }

        public void flush() {
            // The null-key totals are pushed with a null key without going through keyCalc. This
            // happens even when nothing was recorded, in which case a sum and count of 0 are sent.
            StatsNode.get(Stats.this).hit(null, nokey[1], nokey[0]);
            nokey[0] = 0;
            nokey[1] = 0;
            // Every map entry is pushed, including keys whose counts an earlier batch push reset
            // to 0. Clearing the map afterwards means later hits start with new arrays.
            state.forEach(this::update);
            state.clear();
        }
    }
}
