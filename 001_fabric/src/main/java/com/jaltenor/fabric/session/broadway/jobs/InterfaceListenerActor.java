/*
 * Starts one listener for the interface named in the actor input, and does nothing when no flow
 * name is given.
 */
package com.jaltenor.fabric.session.broadway.jobs;

import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.jobs.JobsUtils;
import com.jaltenor.cdbms.lut.LudbJobs;
import com.jaltenor.fabric.common.Util;

import java.util.Collections;

public class InterfaceListenerActor extends AbstractJobActor {

    @Override
    public void action(Data input, Data output, Context context) {
        LudbJobs.LudbJob job = createJob(input, context);
        if (Util.isEmpty(job.flowName)) {
            return;
        }

        // The interface name doubles as the job uid and is also passed to the job as its interface
        // parameter.
        job.uid = job.interfaceName;
        job.inputParams.put("interface", job.interfaceName);
        String luName = luType(context).luName;
        JobsUtils.startInterfaceListeners(luName, Collections.singletonList(job));
    }
}
