/*
 * Carries one row of the jobs table through the scheduler. Every field is fixed at construction
 * except status and errorMsg, which have setters. The scheduler reads the status to decide whether
 * a job is due, writes its changes through JobsDao.update, and uses key() to find a job's run on
 * this node.
 */
package com.jaltenor.cdbms.jobs;

import com.jaltenor.cdbms.cluster.Affinity;

import java.util.Map;

/**
 * One job of the scheduler, as stored in the jobs table: keyed by (type, name, uid), with its
 * arguments, affinity, execution interval, status, times, worker node, tries, archive flag, error
 * (empty or a JSON object with an ISO local "time") and output.
 */
public class JobEntity {

    /**
     * The kinds of job the scheduler runs.
     */
    public enum JobType {
        /**
         * The type column holds these constant names and JobEntityBuilder reads them back with
         * valueOf, so renaming or removing a constant makes the stored rows of that type fail to
         * load.
         */
        USER_JOB,
        PARSER,
        INTERFACE,
        BATCH_JOB,
        COMMONAREA_TABLE_SYNC,
        COMMONAREA_TABLE_REPLICATE,
        CDC_TRANSACTION_CONSUMER,
        CDC_TRANSACTION_PUBLISHER,
        DATA_DISCOVERY_JOB,
        DISCOVERY_CRAWLER,
        LOCAL_DC_DISTRIBUTION,
        PARTITIONED_DELTA_JOB
    }

    private final JobType type;
    private final String name;
    private final String uid;
    private final Map<String, String> arguments;
    private final Affinity affinity;
    /**
     * The schedule text that ExecutionTimeGenerator parses: blank for one run, a number of
     * seconds, HH:MM:SS or a cron expression.
     */
    private final String executionInterval;
    private JobStatus status;
    private final long creationTime;
    private final long startTime;
    /**
     * An end time of 0 means the job never ended, and its next run is then counted from
     * creationTime.
     */
    private final long endTime;
    private final boolean archived;
    private final String workerId;
    /**
     * May be null. A claim counts null as 0 and adds one, a successful end resets it to 0, and
     * retry-until-max compares it with MAX_TRIES.
     */
    private final Integer tries;
    private String errorMsg;
    private final String output;

    public JobEntity(JobType type, String name, String uid, Map<String, String> arguments, Affinity affinity,
                     String executionInterval, JobStatus status, long creationTime, long startTime, long endTime,
                     boolean archived, String workerId, Integer tries, String errorMsg, String output) {
        this.type = type;
        this.name = name;
        this.uid = uid;
        this.arguments = arguments;
        this.affinity = affinity;
        this.executionInterval = executionInterval;
        this.status = status;
        this.creationTime = creationTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.archived = archived;
        this.workerId = workerId;
        this.tries = tries;
        this.errorMsg = errorMsg;
        this.output = output;
    }

    public JobType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    public Map<String, String> getArguments() {
        return arguments;
    }

    public Affinity getAffinity() {
        return affinity;
    }

    public String getExecutionInterval() {
        return executionInterval;
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isArchived() {
        return archived;
    }

    public String getWorkerId() {
        return workerId;
    }

    public Integer getTries() {
        return tries;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getOutput() {
        return output;
    }

    /**
     * The identity of the job: type, name and uid.
     */
    public String key() {
        // For example, type USER_JOB, name Customer.load and uid 7 give USER_JOB|Customer.load|7.
        return type + "|" + name + "|" + uid;
    }
}
