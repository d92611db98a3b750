/*
 * Holds the logic shared by job commands: it parses job types and JSON arguments, and turns
 * JobsApi results into five-column Type/Name/UID/Status/Notes rows. For status listings, doStatus
 * reads every job from the DAO, clears errors recorded before the current start, and applies
 * optional type, name, UID, status and age filters. buildRow then renders each job as a
 * fourteen-column row served by FabricJobResult, computing the next run time and the number of
 * live ownership candidates. Subclasses supply getFailMessage, which becomes the note for a job
 * the API did not apply.
 */
package com.jaltenor.fabric.session.command.job;

import com.cronutils.Function;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.jobs.ExecutionTimeGenerator;
import com.jaltenor.cdbms.jobs.IntervalExecutionTime;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobEntityBuilder;
import com.jaltenor.cdbms.jobs.JobStatus;
import com.jaltenor.cdbms.jobs.JobsExecutionTime;
import com.jaltenor.cdbms.jobs.JobsUtils;
import com.jaltenor.cdbms.jobs.api.JobEntityWrapper;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.cdbms.jobs.api.JobsApiUtils;
import com.jaltenor.cdbms.lut.K2JobsDaoFactory;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.common.FabricSessionException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
abstract class  BaseJobCommand<T extends CommandDefinition> extends SimpleFabricCommand<T> {
    private static final String JOB_ALREADY_RUNNING_MSG = "Job '%s' already running!";
    private static final String JOB_OP_FAILED = "FAILED";
    private static final String RESULT_NOTES_HEADLINE = "Notes";
    private static final String RESULT_STATUS_HEADLINE = "Status";
    static final String COMMAND_INPUT_NOT_SUPPORTED = "This input is not supported by this command";
    private static final String JOB_TYPE_HEADLINE = "Type";
    private static final String JOB_NAME_HEADLINE = "Name";
    private static final String JOB_UID_HEADLINE = "UID";
    private static final String JOB_NODE_HEADLINE = "Node";
    private static final String JOB_TRIES_HEADLINE = "Tries";
    private static final String JOB_CREATION_TIME_HEADLINE = "Creation Time";
    private static final String JOB_START_TIME_HEADLINE = "Start Time";
    private static final String JOB_END_TIME_HEADLINE = "End Time";
    private static final String JOB_AFFINITY_HEADLINE = "Affinity";
    private static final String JOB_ARCHIVED_HEADLINE = "Is Archived";
    private static final String NEXT_RUN_HEADLINE = "Next Run";
    private static final String NO_MORE_EXECUTION_SCHEDULED = "no more execution scheduled";
    private static final String READY_TO_BE_EXECUTED = "ready to be executed";
    private static final String OWNERSHIP_CANDIDATES_NUM = "Ownership Candidates Num";
    /**
     * This is the default five-column shape used by the inherited boundExecute; status commands
     * return FabricJobResult with fourteen columns instead.
     */
    private static final String[] COLUMNS = {JOB_TYPE_HEADLINE, JOB_NAME_HEADLINE, JOB_UID_HEADLINE, RESULT_STATUS_HEADLINE, RESULT_NOTES_HEADLINE};
    private static final Type[] TYPES = {String.class, String.class, String.class, String.class, String.class};

    BaseJobCommand() {
        super(COLUMNS, TYPES);
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe; it
     * formats in the JVM's default time zone.
     */
    private static Format dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    JobEntity.JobType parseJobType(String jobType) {
        // The name is upper-cased, so "parser" and "PARSER" select the same type.
        return Util.parseEnum(JobEntity.JobType.class, jobType.toUpperCase());
    }

    /**
     * Null or empty arguments give an empty mutable map. A JSON array passes checkJson but cannot
     * be read into a map, so it ends in the same unsupported-input exception.
     */
    Map<String, String> parseArguments(String arguments) {
        if (!StringUtils.isEmpty(arguments)) {
            checkJson(arguments);
            try {
                return new ObjectMapper().<Map<String, String>>readValue(arguments, new TypeReference<Map<String, String>>() {
                });
            } catch (IOException e) {
                throw new FabricSessionException(COMMAND_INPUT_NOT_SUPPORTED);
            }
        }
        return new HashMap<>();
    }

    /**
     * Accepts text that parses as either a JSON object or a JSON array; anything else raises the
     * unsupported-input message.
     */
    private void checkJson(String arguments) {
        try {
            new JSONObject(arguments);
        } catch (JSONException ex) {
            // not json object, check if json array
            try {
                new JSONArray(arguments);
            } catch (JSONException ex1) {
                // input is neither json array nor json object
                throw new FabricSessionException(COMMAND_INPUT_NOT_SUPPORTED);
            }
        }
    }


    List<Object[]> parseToList(JobsApiResult result, String name, String type) {
        return parseToList(result, name, type, true);
    }

    /**
     * An empty API result becomes a single FAILED row with the requested name and type, UID "-"
     * and the note "Job does not exist", so the caller always gets at least one row.
     */
    List<Object[]> parseToList(JobsApiResult result, String name, String type, boolean addNote) {
        List<JobEntityWrapper> jobs = result.jobs();
        if (jobs.isEmpty()) {
            return emptyJobs(name, type);
        }
        return jobs.stream().map(e -> {
            return jobToList(e, addNote);
        }).collect(Collectors.toList());
    }

    private List<Object[]> emptyJobs(String name, String type) {
        ArrayList<Object[]> list = new ArrayList<>();
        list.add(new Object[]{type, name, "-", JOB_OP_FAILED, "Job does not exist"});
        return list;
    }

    /**
     * Later checks overwrite the note: a failed affinity check is replaced by the job's own error
     * message when its status is failed. getFailMessage is used only when the job was not applied,
     * no note was set and the status is not WAITING. For example, an unapplied failed job shows
     * its error message, not the fail message.
     */
    private Object[] jobToList(JobEntityWrapper entityWrapper, boolean addNote) {
        JobEntity jobEntity = entityWrapper.getEntity();
        String note = "";
        if (addNote) {
            try {
                JobsApiUtils.validateAffinity(jobEntity.getAffinity().toString(), jobEntity.getName(), true);
            } catch (IllegalArgumentException e) {
                note = e.getMessage();
            }
            if (isJobHasErrors(jobEntity)) {
                note = jobEntity.getErrorMsg();
            }
            if (!entityWrapper.isApplied() && note.isEmpty() && entityWrapper.getEntity().getStatus() != JobStatus.WAITING) {
                note = getFailMessage();
            }
        }
        return new Object[]{jobEntity.getType().name(), jobEntity.getName(), jobEntity.getUid(), jobEntity.getStatus().toString(), note};
    }

    /**
     * A failed affinity check returns at once with its message. Otherwise IN_PROCESS yields "Job
     * 'x' already running!", FAILED yields "Failed to Start", and any other status yields an empty
     * note.
     */
    String note(JobEntity job) {
        try {
            JobsApiUtils.validateAffinity(job.getAffinity().toString(), job.getName(), true);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        switch (job.getStatus()) {
            case IN_PROCESS:
                return String.format(JOB_ALREADY_RUNNING_MSG, job.getName());
            case FAILED:
                return "Failed to Start";
            default:
                return "";
        }
    }

    List<JobEntityWrapper> doStatus(String jobType, String name, String uid, String daysAgo) {
        return doStatus(jobType, name, uid, daysAgo, null);
    }

    List<JobEntityWrapper> doStatus(String jobType, String name, String uid, String daysAgo, JobStatus status) {
        // An empty type string turns the type filter off, but name, UID and status are ignored
        // only when null, so an empty name would match only jobs whose name equals "".
        JobEntity.JobType type = Util.isEmpty(jobType) ? null : parseJobType(jobType);
        Predicate<JobEntity> validType = je -> type == null || type == je.getType();
        Predicate<JobEntity> validName = je -> name == null || name.equals(je.getName());
        Predicate<JobEntity> validUuid = je -> uid == null || uid.equals(je.getUid());
        Predicate<JobEntity> validateStatus = je -> status == null || status == je.getStatus();

        // try-with-resources closes the DAO stream. peek clears stale errors on each entity before
        // filtering, and every wrapper is marked as applied, since nothing was changed.
        try (Stream<JobEntityWrapper> stream = Objects.requireNonNull(K2JobsDaoFactory.getDao()).getAllJobs()
                .map(JobEntityBuilder::createEntity)
                .peek(j -> updateErrorMessage(j))
                .filter(validateStatus)
                .filter(validType)
                .filter(validName)
                .filter(validUuid)
                .filter(entity -> validTime(entity, daysAgo))
                .map(entity -> new JobEntityWrapper(entity, true))) {
            // without days, status or uid filters, archived jobs are hidden
            if ((StringUtils.isEmpty(daysAgo) && status == null && Util.isEmpty(uid)))
                return stream.filter(a -> !a.getEntity().isArchived()).collect(Collectors.toList());
            // Once days, status or UID is given, archived jobs are listed too.
            return stream.collect(Collectors.toList());
        }
    }


    // clears an error that was recorded before the job's current start
    private void updateErrorMessage(JobEntity entity) {
        // The error message is JSON with a "time" field in ISO local date-time form. The job's
        // start time is converted to the system zone for comparison, and the error is kept only if
        // it is strictly later. For example, with a start at 10:00, an error at 09:59 or 10:00 is
        // cleared and one at 10:05 is kept.
        String json = entity.getErrorMsg();
        Map<String, String> map = Json.get().fromJson(json, Map.class);
        if (!Util.isEmpty(map)) {
            String errorTime = map.get("time");
            LocalDateTime parsedErrTime = LocalDateTime.parse(errorTime);
            long startTime = entity.getStartTime();
            Date dateToConvert = new Date(startTime);
            LocalDateTime startDateTime = dateToConvert.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            boolean after = parsedErrTime.isAfter(startDateTime);
            if (!after) {
                entity.setErrorMsg("");
            }
        }
    }

    /**
     * Age is counted in whole days, rounded down: a non-running job that has ended is measured
     * from its end time, an in-process job from its start, and any other job from its creation.
     * daysAgo must be an integer string. For example, a job that ended 36 hours ago counts as 1
     * day, so it passes "1" but not "0".
     */
    static boolean validTime(JobEntity entity, String daysAgo) {
        if (Util.isEmpty(daysAgo))
            return true;
        long now = System.currentTimeMillis();
        long days;
        if (!entity.getStatus().isRunning() && entity.getEndTime() > 0) {
            days = TimeUnit.MILLISECONDS.toDays(now - entity.getEndTime());
        } else if (entity.getStatus().isInProcess()) {
            days = TimeUnit.MILLISECONDS.toDays(now - entity.getStartTime());
        } else {
            days = TimeUnit.MILLISECONDS.toDays(now - entity.getCreationTime());
        }
        return days <= Integer.parseInt(daysAgo);
    }

    /**
     * The fourteen values follow the order of FabricJobResult.columns() and types(). A start or
     * end time of zero still formats, as the epoch, rather than coming out blank.
     */
    static Object[] buildRow(JobEntityWrapper entityWrapper) {
        JobEntity entity = entityWrapper.getEntity();
        Format format = dateFormat();
        return new Object[]{
                entity.getType().toString(),
                entity.getName(),
                entity.getUid(),
                entity.getStatus().name(),
                format.format(new Date(entity.getCreationTime())),
                format.format(new Date(entity.getStartTime())),
                format.format(new Date(entity.getEndTime())),
                entity.getAffinity().toString(),
                String.valueOf(entity.isArchived()),
                timeToNextExecution(entity),
                ownershipCandidatesNum(entity),
                entityWrapper.getNote(),
                entity.getWorkerId(),
                entity.getTries()};
    }

    private static String timeToNextExecution(JobEntity entity) {
        // Interval schedules count from the last end time, or from creation if the job has never
        // ended.
        long lastTime = entity.getEndTime() == 0 ? entity.getCreationTime() : entity.getEndTime();
        switch (entity.getStatus()) {
            case IN_PROCESS:
                return "already running";
            case FAILED:
            case TERMINATED:
            case STOPPING:
            case PROCESSED:
                return NO_MORE_EXECUTION_SCHEDULED;
            case SCHEDULED:
                return getNextTime(entity.getExecutionInterval(), lastTime);
            case WAITING:
                return READY_TO_BE_EXECUTED;
            case RESTART:
                // A cron job waiting to restart shows its next cron time; any other restarting job
                // is shown as ready.
                boolean cronJob = JobsUtils.isCronJob(entity);
                return cronJob ? getNextTime(entity.getExecutionInterval(), lastTime) : READY_TO_BE_EXECUTED;
            default:
                return "";
        }
    }

    /**
     * validateAndGenerate returns a factory that is then applied to the same string. For an
     * interval schedule the delay is added to the last run time, for example a run ending at
     * 10:00:00 plus 300000 ms gives 10:05:00; for any other schedule it is added to now.
     * Long.MAX_VALUE means no further run, and because it is tested before formatting, the
     * overflowed date is never shown.
     */
    private static String getNextTime(String executionInterval, long lastTimeMillis) {
        Function<String, JobsExecutionTime> executionTimeFunction = ExecutionTimeGenerator.validateAndGenerate(executionInterval);
        JobsExecutionTime executionTime = executionTimeFunction.apply(executionInterval);

        long next = executionTime.timeToNextExecution(System.currentTimeMillis());

        Date nextDateTime;

        if (executionTime instanceof IntervalExecutionTime) {
            nextDateTime = new Date(lastTimeMillis + next);
        } else {
            nextDateTime = new Date(System.currentTimeMillis() + next);
        }
        return next == Long.MAX_VALUE ? NO_MORE_EXECUTION_SCHEDULED : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nextDateTime);
    }

    /**
     * Counts the alive nodes that match the job's affinity, read at LOCAL_QUORUM; this is one
     * cluster query per listed row.
     */
    private static String ownershipCandidatesNum(JobEntity entity) {
        return String.valueOf(FabricClusterAPI.getNodes(entity.getAffinity().toString(), Consistency.LOCAL_QUORUM, FabricClusterAPI.NodeStatus.ALIVE).size());
    }

    /**
     * Wraps rows that buildRow has already produced; the update count is simply the number of
     * rows.
     */
    static class FabricJobResult implements FabricResult {
        private final List<Object[]> jobsList;

        FabricJobResult(List<Object[]> jobsList) {
            this.jobsList = jobsList;
        }

        @Override
        public String[] columns() {
            return new String[]{
                    JOB_TYPE_HEADLINE,
                    JOB_NAME_HEADLINE,
                    JOB_UID_HEADLINE,
                    RESULT_STATUS_HEADLINE,
                    JOB_CREATION_TIME_HEADLINE,
                    JOB_START_TIME_HEADLINE,
                    JOB_END_TIME_HEADLINE,
                    JOB_AFFINITY_HEADLINE,
                    JOB_ARCHIVED_HEADLINE,
                    NEXT_RUN_HEADLINE,
                    OWNERSHIP_CANDIDATES_NUM,
                    RESULT_NOTES_HEADLINE,
                    JOB_NODE_HEADLINE,
                    JOB_TRIES_HEADLINE};
        }

        @Override
        public Type[] types() {
            // Only the last column, Tries, is an Integer; every other column is a String.
            return new Type[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Integer.class};
        }

        @Override
        public int updateCount() {
            return jobsList.size();
        }

        @Override
        public Iterator<Object[]> iterator() {
            return jobsList.iterator();
        }
    }

    /**
     * Returns false for a null job; otherwise failure is whatever the status's isFailed reports.
     */
    private boolean isJobHasErrors(JobEntity job) {
        return job != null && job.getStatus().isFailed();
    }

    /**
     * jobToList uses this as the note for jobs the API reports as not applied.
     */
    protected abstract String getFailMessage();
}
