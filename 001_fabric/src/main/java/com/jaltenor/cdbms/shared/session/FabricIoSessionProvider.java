package com.jaltenor.cdbms.shared.session;

import com.jaltenor.cdbms.execution.Execution;
import com.jaltenor.cdbms.execution.ExecutionInput;
import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.interfaces.ai.LLMInterface;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.fabric.common.io.IoProvider;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.IoJdbc;
import com.jaltenor.fabric.common.io.basic.IoProviderService;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.mdbf.api.StreamSyncIoSessionImpl;

import java.util.List;
import java.util.Map;

/**
 * The IO provider of a flow run from a Fabric session: "fabric" is that session, other
 * identifiers are the project's interfaces (in the session's environment), then the registered IO
 * providers (pub/sub sections, jdbc: and file: URLs, ...). It also carries the execution the flow
 * runs in. "mdbFinder" is the stream-sync session of the run (one, shared by its actors).
 */
public class FabricIoSessionProvider implements IoProvider {

    private final FabricSession session;
    private final Execution<? extends ExecutionInput, List<Object[]>> execution;
    private StreamSyncIoSessionImpl mdbFinder;

    public FabricIoSessionProvider(FabricSession session, Execution<? extends ExecutionInput, List<Object[]>> execution) {
        this.session = session;
        this.execution = execution;
    }

    public Execution<? extends ExecutionInput, List<Object[]>> getExecution() {
        return execution;
    }

    @Override
    public IoSession createSession(String identifier, Map<String, Object> params) throws Exception {
        if ("fabric".equalsIgnoreCase(identifier)) {
            return new FabricIoSession(session);
        }
        if ("mdbFinder".equalsIgnoreCase(identifier)) {
            synchronized (this) {
                return mdbFinder == null ? mdbFinder = new StreamSyncIoSessionImpl() : mdbFinder;
            }
        }
        FabricInterface iface = identifier == null ? null : InterfacesManager.getInstance().getInterface(identifier, session.environment());
        if (iface instanceof LLMInterface llm) {
            return llm.openSession();
        }
        if (iface != null) {
            return new IoJdbc(iface.getDbConnection());
        }
        return IoProviderService.instance().createSession(identifier, params);
    }
}
