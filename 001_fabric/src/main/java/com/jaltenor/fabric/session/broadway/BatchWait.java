/*
 * Waits for a batch process to finish by running batch_summary through a DbCommand actor again and
 * again, sleeping between polls. check fetches the summary and lastRow keeps its final row.
 * analyze reads the row's Status and either keeps waiting, writes the counts to output and
 * finishes, or fails.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.actors.builtin.DbCommand;
import com.jaltenor.broadway.actors.builtin.Sleep;
import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.batchProcess.BatchProcessStatus;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;

public class BatchWait implements Actor {
    private static final long DEFAULT_CHECK_FREQUENCY = 5000L; // 5s
    private static final int MAX_CONSECUTIVE_ERRORS = 3;

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        final String batchId = input.string("batchId");
        // A waitForSeconds of zero or less means there is no timeout.
        final long waitForMillis = input.integer("waitForSeconds") * 1000L;
        final LongSupplier duration = Time.stopWatch();
        final long checkFrequency = checkFrequency(input.integer("checkFrequency"), waitForMillis);
        int errors = 0;
        try (Actor db = new DbCommand()) {
            // When the context is aborted, the loop ends and the method returns without writing
            // output.
            while (!context.isAborted()) {
                try {
                    if (check(input, output, context, db)) return;
                    errors = 0;
                } catch (Exception e) {
                    // Exceptions thrown by analyze are counted here too, so a cancelled or failed
                    // batch is only thrown on the third check in a row. Any check that does not
                    // throw resets the count.
                    if (++errors >= MAX_CONSECUTIVE_ERRORS) throw e;
                    Log.a(BatchWait.class).warn(e);
                }
                // Tested after each poll, so a batch seen as DONE just past the limit still
                // returns with output.
                if (waitForMillis > 0 && duration.getAsLong() > waitForMillis) {
                    throw new TimeoutException("Timeout waiting for batch " + batchId + " to complete - "
                            + (duration.getAsLong() / 1000) + "s");
                }
                Sleep.sleep(checkFrequency, context);
            }
        }
    }

    /**
     * Example: checkFrequency 0 and waitForSeconds 3 give 5000. That is kept because it is not
     * below 1000, then capped at 3000, so one sleep never runs past the timeout.
     */
    private long checkFrequency(long checkFrequency, long waitForMillis) {
        if (checkFrequency <= 0) checkFrequency = DEFAULT_CHECK_FREQUENCY;
        if (checkFrequency < 1000) checkFrequency = 1000;
        if (waitForMillis > 0 && checkFrequency > waitForMillis) checkFrequency = waitForMillis;
        return checkFrequency;
    }

    private boolean check(Data input, Data output, Context context, Actor db) throws Exception {
        Data result = Data.create();
        db.action(Data.from("interface", input.string("interface"),
                "sql", "batch_summary ${batchId}",
                "batchId", input.get("batchId")), result, context);
        return analyze(lastRow(result.iterableOf("result", ParamConvertor::toMap)), output);
    }

    /**
     * batch_summary may return several rows and only the last is used. No rows at all raise an
     * error, which counts toward the consecutive-error limit.
     */
    private Map<?, ?> lastRow(Iterable<? extends Map<?, ?>> results) {
        Map<?, ?> row = null;
        for (Map<?, ?> result : results) row = result;
        return Objects.requireNonNull(row, "Empty result set from batch_summary");
    }

    private boolean analyze(Map<?, ?> result, Data output) {
        BatchProcessStatus status = Util.parseEnum(BatchProcessStatus.class, ParamConvertor.toString(result.get("Status")));
        switch (status) {
            case CANCELLED -> throw new IllegalStateException("Batch was cancelled");
            case NEW,
                    WAITING_FOR_JOB,
                    IN_PROGRESS,
                    RESUME_FAILURES,
                    GENERATE_IID_LIST,
                    PAUSED -> {
                return false;
            }
            case DONE -> {
                writeResult(result, output);
                return true;
            }
            case FAILED -> throw new IllegalStateException("Batch failed");
            default -> throw new IllegalStateException("Unexpected batch state " + status);
        }
    }

    /**
     * duration is end minus start, in milliseconds.
     */
    private void writeResult(Map<?, ?> result, Data output) {
        Date start = ParamConvertor.toDate(result.get("Start time"));
        Date end = ParamConvertor.toDate(result.get("End time"));
        output.put("total", ParamConvertor.toInteger(result.get("Total")),
                "failed", ParamConvertor.toInteger(result.get("Failed")),
                "succeeded", ParamConvertor.toInteger(result.get("Succeeded")),
                "start", start, "end", end,
                "duration", end.getTime() - start.getTime());
    }
}
