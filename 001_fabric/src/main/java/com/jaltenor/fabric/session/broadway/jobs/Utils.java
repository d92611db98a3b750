/*
 * Helpers shared by the job actors: one runs the jobstatus command for the job named in the input
 * and returns its rows as maps, the other enforces the waitForSeconds limit and paces polling
 * loops.
 */
package com.jaltenor.fabric.session.broadway.jobs;

import com.jaltenor.broadway.actors.builtin.Sleep;
import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Time;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.NotNull;

public class Utils {

    private static final long DEFAULT_CHECK_FREQUENCY = 5000;

    @NotNull
    public static Iterator<? extends Map<?, ?>> runJobStatus(Data input, Context context, Actor db) throws Exception {
        Data result = Data.create();
        db.action(Data.from(
                "interface", input.string("interface"),
                "sql", "jobstatus ${jobType} ${name} WITH UID=${uid}",
                "jobType", input.get("jobType"),
                "name", input.get("name"),
                "uid", input.get("uid")), result, context);
        // Rows are converted with ParamConvertor.toMap so callers can read columns such as Status
        // by name.
        return result.iterableOf("result", ParamConvertor::toMap).iterator();
    }

    /**
     * Meant to be called once per loop iteration: throws when the elapsed time exceeds the limit,
     * otherwise sleeps five seconds; a limit of zero or less only sleeps.
     */
    public static void checkTimeout(LongSupplier duration, Data input, Context context) throws Exception {
        String uid = input.string("uid");
        long waitForMillis = input.integer("waitForSeconds") * (long) Time.SECOND;
        if (waitForMillis > 0 && duration.getAsLong() > waitForMillis) {
            throw new TimeoutException("Timeout waiting for job with uid " + uid + " to stop - " + (duration.getAsLong() / (long) Time.SECOND) + "s");
        }
        Sleep.sleep(DEFAULT_CHECK_FREQUENCY, context);
    }
}
