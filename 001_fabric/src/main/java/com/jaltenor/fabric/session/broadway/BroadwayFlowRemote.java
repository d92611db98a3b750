/*
 * Exposes a flow that runs elsewhere through a Fabric connection chosen by affinity. The LU name,
 * flow name and input are sent as parameters of a broadway command, and the returned rows become a
 * Data result. abort only logs a warning, model throws, and close does nothing.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.exception.BroadwayException;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.broadway.model.Model;
import com.jaltenor.cdbms.interfaces.FabricConnectionProviderAPI;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoProvider;
import com.jaltenor.fabric.common.io.basic.IoJdbc;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.session.Session;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class BroadwayFlowRemote implements Broadway.Flow {
    private final String luName;
    private final String flowName;
    private final String affinity;

    /**
     * The fields are assigned before they are checked; an empty LU or flow name makes the
     * constructor throw.
     */
    public BroadwayFlowRemote(String luName, String flowName, String affinity) {
        this.luName = luName;
        this.flowName = flowName;
        this.affinity = affinity;

        if (Util.isEmpty(luName)) {
            throw new IllegalArgumentException("LU Type cannot be empty");
        }
        if (Util.isEmpty(flowName)) {
            throw new IllegalArgumentException("Flow name cannot be empty");
        }
    }

    @Override
    public Data act(Data data, ExecutionContext executionContext) throws BroadwayException {
        return act(data, executionContext.ioProvider());
    }

    public Data act(Data data, Context context) throws BroadwayException {
        return act(data, context.ioProvider());
    }

    @Override
    public void abort(boolean b) throws BroadwayException {
        Log.a(BroadwayFlowRemote.class).warn("Abort not supported for BroadwayFlowRemote");
    }

    @Override
    public String getFlowName() {
        return flowName;
    }

    @Override
    public Model model() throws BroadwayException {
        throw new UnsupportedOperationException();
    }

    /**
     * Example: input {a=1, b=2} gives broadway ?.? a=? b=? RESULT_STRUCTURE=? with the values LU,
     * flow, 1, 2 and ROW. Input keys go into the command text, while the values are bound as
     * parameters.
     */
    private Data act(Data data, IoProvider ioProvider) throws BroadwayException {
        StringBuilder paramNames = new StringBuilder();
        List<Object> values = new ArrayList<>();
        values.add(luName);
        values.add(flowName);
        data.forEach((k, v) -> {
            paramNames.append(" ").append(k).append("=?");
            values.add(v);
        });
        values.add("ROW");
        String command = "broadway ?.?%s RESULT_STRUCTURE=?".formatted(paramNames);
        try (Connection c = connection(ioProvider)) {
            Data result = Data.create();
            // Each returned row adds its first column as a key and its second column as the value.
            JdbcUtil.query(c, command, values.toArray()).each(rs -> result.put(rs.getString(1), rs.getObject(2)));
            return result;
        } catch (Exception e) {
            throw BroadwayException.wrap(e);
        }
    }

    @Override
    public void close() {
    }

    /**
     * The calling Fabric session is taken from the fabric IO session and passed to the provider,
     * which is asked for one connection. Zero connections, or more than one, is an error, and
     * extra connections are closed first. The caller's try-with-resources closes the connection it
     * returns.
     */
    private Connection connection(IoProvider ioProvider) throws Exception {
        Session session = ((IoJdbc) ioProvider.createSession("fabric").unwrap()).connection().unwrap(Session.class);
        List<Connection> connections = FabricConnectionProviderAPI.provider().getFabricConnections(affinity, session, 1);
        if (connections.isEmpty()) {
            throw new IllegalStateException("No connections for affinity: " + affinity);
        }
        if (connections.size() > 1) {
            connections.forEach(Util::safeClose);
            throw new IllegalStateException("Got more than one connection");
        }
        return connections.get(0);
    }
}
