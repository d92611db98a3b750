/*
 * Starts a single scheduled job built from the actor input, and skips the call entirely when no
 * flow name is given.
 */
package com.jaltenor.fabric.session.broadway.jobs;

import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.jobs.JobsUtils;
import com.jaltenor.cdbms.lut.LudbJobs;
import com.jaltenor.fabric.common.Util;

import java.util.Collections;

public class BroadwayJobActor extends AbstractJobActor {

    @Override
    public void action(Data input, Data output, Context context) {
        LudbJobs.LudbJob job = createJob(input, context);
        if (Util.isEmpty(job.flowName)) {
            return;
        }
        // The two checks below are complementary: a schedule such as 00:05:00 becomes the repeat
        // interval, while an empty or "immediate" schedule maps to 00:00:00.
        String executionMode = input.string("schedule");
        if (!Util.isEmpty(executionMode) && !executionMode.equals("immediate")) {
            job.executeEvery = executionMode;
        }
        if (Util.isEmpty(executionMode) || executionMode.equals("immediate")) {
            job.executeEvery = "00:00:00";
        }
        JobsUtils.startBroadwayJobs(luType(context), Collections.singletonList(job));
    }
}
