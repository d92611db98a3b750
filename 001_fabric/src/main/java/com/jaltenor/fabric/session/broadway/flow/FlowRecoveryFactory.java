/*
 * Three strategies, chosen by FlowBuilder.build, for preparing a flow run. NONE loads a new flow
 * with empty input and no recovery listener. WITH_RECOVERY loads a new flow and attaches a
 * listener that saves points with tries 0. FROM_RECOVERY checks the retry limit, restores the
 * session scope and the flow from the stored JSON, and at once saves an updated point with the
 * incremented try count. Both recovery strategies fill the input Data with execution times,
 * attempt, recovered flag and recovery id through getRecoveryData.
 */
package com.jaltenor.fabric.session.broadway.flow;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.exception.BroadwayException;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.jobs.BroadwayJob;
import com.jaltenor.cdbms.lut.broadway.ExecutionContextImp;
import com.jaltenor.cdbms.shared.session.FabricIoSessionProvider;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.broadway.flow.FlowBuilder.FlowDetails;

import java.sql.SQLException;
import java.util.Map;
import java.util.function.Consumer;

import static com.jaltenor.fabric.session.broadway.flow.RecoveryPointListener.DATA;
import static com.jaltenor.fabric.session.broadway.flow.RecoveryPointListener.SCOPE;

public enum FlowRecoveryFactory {

    NONE {
        @Override
        FlowDetails apply(FlowBuilder builder) throws BroadwayException {
            // The null listener means the execution context saves no recovery points.
            return new FlowDetails(builder.getFlow(), Data.create(), ec(builder.flowName, builder.provider, null));
        }
    },
    WITH_RECOVERY {
        @Override
        FlowDetails apply(FlowBuilder builder) throws BroadwayException {
            Broadway.Flow flow = builder.getFlow();
            long now = Time.now();
            // The supplier serializes the session scope and attached state each time the listener
            // fires, so each saved point reflects the session at that moment.
            Consumer<String> listener = FlowRecovery.listener(builder.recoveryId, 0, builder.maxRetries, builder.ttl, now,
                    () -> builder.session.serialize(Session.SerializeProperties.SCOPE, Session.SerializeProperties.ATTACHED));
            // First and last execution are both now, attempt is 0 and recovered is false.
            return new FlowDetails(flow, getRecoveryData(builder, now, now, 0, false), ec(builder.flowName, builder.provider, listener));
        }
    },
    FROM_RECOVERY {
        @Override
        FlowDetails apply(FlowBuilder builder) throws SQLException, BroadwayException {
            // Runs before anything is restored, so an exhausted point is deleted and the run
            // refused without touching the session.
            validateMaxTries(builder);
            Map<String, String> data = data(builder);
            restoreSession(builder, data);
            BroadwayRecoveryPointDao.BroadwayRecoveryPoint point = builder.broadwayRecoveryPoint;
            // For example, a stored tries of 1 makes this run attempt 2.
            int tries = point.getTries()+1;
            Consumer<String> listener = listener(builder, tries);
            // Rewrites the stored point right away with the new try count and current time, so a
            // run that dies before saving again still counts as an attempt.
            listener.accept(data.get(DATA));
            Broadway.Flow flow = builder.restoreFlow(data.get(DATA));
            // Passes the stored last execution, the time of the previous save, rather than now.
            Data recoveryData = getRecoveryData(builder, point.getFirstExecution(), point.getLastExecution(), tries, true);
            return new FlowDetails(flow, recoveryData, ec(builder.flowName, builder.provider, listener));
        }

        void validateMaxTries(FlowBuilder builder) {
            BroadwayRecoveryPointDao.BroadwayRecoveryPoint point = builder.broadwayRecoveryPoint;
            int tries = point.getTries();
            tries++;
            // Counts this attempt before comparing; with maxTries 3, a stored 2 gives 2+1=3 and
            // fails, so runs with attempts 0, 1 and 2 are allowed.
            if (tries >= point.getMaxTries()) {
                FlowRecovery.clean(builder.recoveryId);
                throw new BroadwayJob.RecoveryException(String.format("%s.%s reached max number of retries (%s) on recovery id %s", builder.luType.luName, builder.flowName, tries, builder.recoveryId));
            }
        }

        Map<String, String> data(FlowBuilder builder) {
            // Expects a JSON object whose sessionScope and data entries were written by
            // RecoveryPointListener.concat.
            return Json.get().fromJson(builder.broadwayRecoveryPoint.getData());
        }

        void restoreSession(FlowBuilder builder, Map<String, String> data) {
            FabricSession session = builder.session;
            // The session scope is restored before the flow is rebuilt from the same data.
            session.updateSession(data.get(SCOPE), false);
        }

        Consumer<String> listener(FlowBuilder builder, int tries) {
            BroadwayRecoveryPointDao.BroadwayRecoveryPoint point = builder.broadwayRecoveryPoint;
            // Keeps the original first execution time, so it is carried over across retries.
            return FlowRecovery.listener(builder.recoveryId, tries, builder.maxRetries, builder.ttl, point.getFirstExecution(),
                    () -> builder.session.serialize(Session.SerializeProperties.SCOPE, Session.SerializeProperties.ATTACHED));
        }
    };

    /**
     * Keys of the recovery fields placed in the flow's input Data.
     */
    public static final String FIRST_EXECUTION = "first_execution";
    public static final String LAST_EXECUTION = "last_execution";
    public static final String ATTEMPT = "attempt";
    public static final String RECOVERED = "recovered";
    public static final String RECOVERY_ID = "recoveryId";

    /**
     * Each constant builds FlowDetails from the builder fields that build has already resolved.
     */
    abstract FlowDetails apply(FlowBuilder builder) throws BroadwayException, SQLException;

    private static Data getRecoveryData(FlowBuilder builder, long firstExecution, long lastExecution, int attempt, boolean recovered) {
        Data data = Data.create();
        data.put(FIRST_EXECUTION, firstExecution,
                LAST_EXECUTION, lastExecution,
                ATTEMPT, attempt,
                RECOVERED, recovered,
                RECOVERY_ID, builder.recoveryId);
        return data;
    }


    /**
     * listener is null for NONE.
     */
    private static Broadway.Flow.ExecutionContext ec(String flowName, FabricIoSessionProvider provider, Consumer<String> listener) {
        return new ExecutionContextImp(flowName, provider, listener);
    }
}
