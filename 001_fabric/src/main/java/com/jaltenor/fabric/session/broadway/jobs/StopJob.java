/*
 * Stops a job through a stopjob command and, when the job reports it is still stopping, polls its
 * status until it is terminated or gone, the context is aborted, or the wait times out. The
 * existence check runs first so an unknown job fails before any stop is sent. Polling pace and the
 * timeout rule come from Utils, and the output status is set to TERMINATED whenever action
 * finishes without throwing.
 */
package com.jaltenor.fabric.session.broadway.jobs;

import com.jaltenor.broadway.actors.builtin.DbCommand;
import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.jobs.JobStatus;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;

import java.util.Iterator;
import java.util.Map;
import java.util.function.LongSupplier;

public class StopJob implements Actor {

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        try (Actor db = new DbCommand()) {
            assertExist(input, context, db);
            boolean waitForStop = stopJob(input, context, db);

            if (waitForStop) {
                LongSupplier duration = Time.stopWatch();
                while (!context.isAborted() && !checkIfTerminated(input, context, db)) {
                    // Sleeps one poll interval, or throws once waitForSeconds is exceeded.
                    Utils.checkTimeout(duration, input, context);
                }
            }
            output.put("status", JobStatus.TERMINATED.toString());
        }
    }

    private void assertExist(Data input, Context context, Actor db) throws Exception {
        Iterator<? extends Map<?, ?>> res = Utils.runJobStatus(input, context, db);
        if (!res.hasNext()) {
            throw new IllegalStateException(String.format("Job %s %s with uid = %s doesn't exist", input.get("jobType"), input.get("name"), input.get("uid")));
        }
    }

    private boolean checkIfTerminated(Data input, Context context, Actor db) throws Exception {
        Iterator<? extends Map<?, ?>> res = Utils.runJobStatus(input, context, db);
        if (res.hasNext()) {
            Map<?, ?> next = res.next();
            return Util.parseEnum(JobStatus.class, ParamConvertor.toString(next.get("Status"))) == JobStatus.TERMINATED;
        }
        // A job whose status row has vanished counts as terminated.
        return true;
    }

    private boolean stopJob(Data input, Context context, Actor db) throws Exception {
        boolean waitForStop = false;
        Data result = Data.create();
        db.action(Data.from(
                "interface", input.string("interface"),
                "sql", "stopjob ${jobType} name='${name}' uid='${uid}'",
                "jobType", input.get("jobType"),
                "name", input.get("name"),
                "uid", input.get("uid")), result, context);

        Iterator<? extends Map<?, ?>> res = result.iterableOf("result", ParamConvertor::toMap).iterator();
        if (res.hasNext()) {
            Map<?, ?> next = res.next();
            JobStatus status = Util.parseEnum(JobStatus.class, ParamConvertor.toString(next.get("Status")));
            // Only a STOPPING reply asks the caller to wait; any other status, or no row, skips
            // polling.
            waitForStop = status == JobStatus.STOPPING;
        }
        return waitForStop;
    }
}
