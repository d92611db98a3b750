/*
 * Blocks a flow until a job finishes by running a jobstatus command every five seconds and reading
 * the first row returned. action drives the loop, check issues the query, analyze decides from the
 * row's Status and Next Run columns whether to keep polling, stop, or fail, and writeResult copies
 * timing details to the output once the job is processed. The loop ends early without output if
 * the context is aborted, and a waitForSeconds of zero or less disables the timeout.
 */
package com.jaltenor.fabric.session.broadway.jobs;

import com.jaltenor.broadway.actors.builtin.DbCommand;
import com.jaltenor.broadway.actors.builtin.Sleep;
import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.jobs.JobStatus;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;

public class JobWait implements Actor {

    private static final long DEFAULT_CHECK_FREQUENCY = 5000;

    public static final String READY_TO_BE_EXECUTED = "ready to be executed";
    public static final String ALREADY_RUNNING = "already running";

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        String uid = input.string("uid");
        // Multiplying by a long literal makes the product a long; for example 30 seconds gives
        // 30000 ms.
        long waitForMillis = input.integer("waitForSeconds") * 1000L;

        LongSupplier duration = Time.stopWatch();
        // The same database actor serves every poll and is closed when the loop ends or throws.
        try (Actor db = new DbCommand()) {
            while (!context.isAborted()) {
                if (check(input, output, context, db))
                    break;

                // This is checked after each status query, so at least one check runs even when
                // the limit has already passed.
                if (waitForMillis > 0 && duration.getAsLong() > waitForMillis) {
                    throw new TimeoutException("Timeout waiting for job with uid " + uid + " to complete - " + (duration.getAsLong() / 1000L) + "s");
                }
                Sleep.sleep(DEFAULT_CHECK_FREQUENCY, context);
            }
        }
    }

    private boolean check(Data input, Data output, Context context, Actor db) throws Exception {
        Data result = Data.create();
        db.action(Data.from(
                "interface", input.string("interface"),
                "sql", "jobstatus ${jobType} ${name} WITH UID=${uid}",
                "jobType", input.get("jobType"),
                "name", input.get("name"),
                "uid", input.get("uid")), result, context);

        // Only the first status row is read; an empty result means no job matches and is reported
        // as an error.
        Iterator<? extends Map<?, ?>> res = result.iterableOf("result", ParamConvertor::toMap).iterator();
        if (res.hasNext()) {
            return analyze(res.next(), output);
        }
        throw new IllegalStateException(String.format("Job %s %s with uid = %s doesn't exist", input.get("jobType"), input.get("name"), input.get("uid")));
    }

    /**
     * Returns true only for a processed job not marked ready to run again; restart, stopping, a
     * waiting job that is ready and a running job marked already running return false to keep
     * polling, and the other states throw.
     */
    private boolean analyze(Map<?, ?> result, Data output) {
        JobStatus status = Util.parseEnum(JobStatus.class, ParamConvertor.toString(result.get("Status")));
        switch (status) {
            case WAITING:
                if (readyToBeExecuted(result)) {
                    break;
                }
                throw new UnsupportedOperationException("Not supported for scheduled jobs");
            case IN_PROCESS:
                if (alreadyRunning(result)) {
                    break;
                }
                throw new UnsupportedOperationException("Not supported for scheduled jobs");
            case SCHEDULED:
                throw new UnsupportedOperationException("Not supported for scheduled jobs");
            case RESTART:
                break;
            case STOPPING:
                break;
            case PROCESSED:
                if (readyToBeExecuted(result)) {
                    throw  new UnsupportedOperationException("Not supported for scheduled jobs");
                }
                writeResult(result, output);
                return true;
            case FAILED:
                throw new IllegalStateException(String.format("Job failed with error %s", ParamConvertor.toString(result.get("Notes"))));
            case TERMINATED:
                throw new IllegalStateException("Job was terminated");
            default:
                throw new IllegalStateException("Unexpected job status " + status);
        }
        return false;
    }

    private boolean alreadyRunning(Map<?, ?> result) {
        return ParamConvertor.toString(result.get("Next Run")).equals(ALREADY_RUNNING);
    }

    private boolean readyToBeExecuted(Map<?, ?> result) {
        return ParamConvertor.toString(result.get("Next Run")).equals(READY_TO_BE_EXECUTED);
    }

    private void writeResult(Map<?, ?> result, Data output) {
        Date start = ParamConvertor.toDate(result.get("Start Time"));
        Date end = ParamConvertor.toDate(result.get("End Time"));


        // Duration is end minus start in milliseconds, so a start at 1000 ms and an end at 6000 ms
        // reports 5000.
        output.put(
                "status", ParamConvertor.toString(result.get("Status")),
                "start", start,
                "end", end,
                "duration", end.getTime() - start.getTime(),
                "node", result.get("Node"),
                "affinity", result.get("Affinity"),
                "tries", result.get("Tries"));
    }
}
