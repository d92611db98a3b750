package com.jaltenor.cdbms.lut.broadway;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.cdbms.shared.session.FabricIoSessionProvider;
import com.jaltenor.fabric.common.io.IoProvider;

import java.util.function.Consumer;

/**
 * What Fabric gives a Broadway flow run: the IO provider of the Fabric session and the listener
 * told about the flow's recovery points.
 */
public class ExecutionContextImp implements Broadway.Flow.ExecutionContext {

    private final String flowName;
    private final FabricIoSessionProvider provider;
    private final Consumer<String> recoveryListener;

    /**
     * @param recoveryListener told the state of each recovery point, or null for none
     */
    public ExecutionContextImp(String flowName, FabricIoSessionProvider provider, Consumer<String> recoveryListener) {
        this.flowName = flowName;
        this.provider = provider;
        this.recoveryListener = recoveryListener;
    }

    @Override
    public IoProvider ioProvider() {
        return provider;
    }

    @Override
    public Consumer<String> recoveryListener() {
        return recoveryListener;
    }
}
