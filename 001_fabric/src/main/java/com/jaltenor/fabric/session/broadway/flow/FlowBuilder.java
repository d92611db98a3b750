/*
 * Collects the settings for starting a Broadway flow, and in build decides whether the flow starts
 * fresh, starts with recovery recording, or resumes from a stored recovery point. Options are set
 * fluently before build, and ttl and maxRetries use -1 to mean not set. build resolves those two
 * values and then hands the builder itself to a FlowRecoveryFactory. The factory reads the
 * builder's fields and calls getFlow or restoreFlow to produce the FlowDetails.
 */
package com.jaltenor.fabric.session.broadway.flow;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.exception.BroadwayException;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.session.FabricIoSessionProvider;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.FabricSession;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Optional;

public class FlowBuilder {
    /**
     * Marks ttl and maxRetries as not given by the caller; an explicit -1 therefore counts as
     * unset.
     */
    private static final int UN_SET = -1;
    final FabricSession session;
    String flowName;
    LUType luType;
    int ttl;
    int maxRetries;
    String recoveryId;
    FabricIoSessionProvider provider;
    /**
     * Filled by build only when a stored point exists; FROM_RECOVERY reads it afterwards.
     */
    BroadwayRecoveryPointDao.BroadwayRecoveryPoint broadwayRecoveryPoint;
    long now;

    public FlowBuilder(FabricSession session, LUType luType, String flow, FabricIoSessionProvider provider) {
        this.session = session;
        this.luType = luType;
        flowName = flow;
        this.provider = provider;
        ttl = UN_SET;
        maxRetries = UN_SET;
    }

    public FlowBuilder withTtl(int ttl) {
        this.ttl = ttl;
        return this;
    }

    public FlowBuilder withMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public FlowBuilder withRecoveryId(String recoveryId) {
        this.recoveryId = recoveryId;
        return this;
    }

    public FlowDetails build() throws BroadwayException, SQLException, IOException {
        now = Time.now();
        FlowRecoveryFactory recoveryFactory = FlowRecoveryFactory.NONE;
        // With no recovery id, NONE is used and no point is read or written.
        if (!Util.isEmpty(recoveryId)) {
            Optional<BroadwayRecoveryPointDao.BroadwayRecoveryPoint> recoveryPoint = FlowRecovery.read(recoveryId);
            if (recoveryPoint.isPresent()) {
                recoveryFactory = FlowRecoveryFactory.FROM_RECOVERY;
                broadwayRecoveryPoint = recoveryPoint.get();
                // Precedence is caller value, then stored value, then configured default; for
                // example, if withTtl was not called and the stored ttl is 600, ttl becomes 600.
                ttl = ttl == UN_SET ? broadwayRecoveryPoint.getTtl() : ttl;
                maxRetries = maxRetries == UN_SET ? broadwayRecoveryPoint.getMaxTries() : maxRetries;
            } else
                recoveryFactory = FlowRecoveryFactory.WITH_RECOVERY;
        }
        // Also reached when the id has no stored point; with the default config and no caller
        // values this gives ttl 86400 and maxRetries 3.
        ttl = ttl == UN_SET ? FlowRecovery.config().RECOVERY_TTL_SEC : ttl;
        maxRetries = maxRetries == UN_SET ? FlowRecovery.config().RECOVERY_MAX_RETRIES : maxRetries;
        return recoveryFactory.apply(this);
    }

    /**
     * Loads a new flow by name from the LU type.
     */
    protected Broadway.Flow getFlow() throws BroadwayException {
        return luType.broadwayFlow(flowName);
    }

    /**
     * Rebuilds a flow from the serialized flow state kept in a recovery point.
     */
    protected Broadway.Flow restoreFlow(String data) throws BroadwayException {
        return luType.recoverBroadwayFlow(data);
    }

    /**
     * Result of build: the flow, its initial input Data, and an execution context that may carry a
     * recovery listener.
     */
    public static class FlowDetails {
        final Broadway.Flow flow;
        final Data data;
        private final Broadway.Flow.ExecutionContext executionContext;

        public FlowDetails(Broadway.Flow flow, Data data, Broadway.Flow.ExecutionContext executionContext) {
            this.flow = flow;
            this.data = data;
            this.executionContext = executionContext;
        }

        public Data getData() {
            return data;
        }

        public Broadway.Flow getFlow() {
            return flow;
        }

        public Broadway.Flow.ExecutionContext getExecutionContext() {
            return executionContext;
        }
    }
}
