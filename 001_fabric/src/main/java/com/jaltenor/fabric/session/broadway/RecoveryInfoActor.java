/*
 * Produces recovery bookkeeping from the "recoveryInfo" external. With no prior data, it starts
 * attempt 1 stamped with the current time, not recovered and with an empty id. Otherwise it
 * carries over the stored times, flag and id.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.Time;

public class RecoveryInfoActor implements Actor  {

    @Override
    public void action(Data input, Data output, Context context) {
        Data data = (Data)context.externals().get("recoveryInfo");
        long now = Time.now();
        long firstExecution = data == null ? now : data.integer("first_execution");
        long lastExecution = data == null ? now : data.integer("last_execution");
        // The attempt count is bumped per run: a stored attempt of 2 yields 3.
        long attempt = data == null ? 1L : data.integer("attempt") + 1L;
        boolean recovered = data != null && data.bool("recovered");
        String recoveryId = data == null ? "" : data.string("recoveryId");
        output.put("first_execution", firstExecution,
                   "last_execution", lastExecution,
                   "attempt", attempt,
                   "recovered", recovered,
                   "recoveryId", recoveryId);
    }
}
