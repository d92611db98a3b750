// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.actors.builtin;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoCommand;
import com.jaltenor.fabric.common.io.IoSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Runs a statement on the interface named by the "interface" input. Inputs: "sql" (with ${field}
 * placeholders taken from the other input fields; a placeholder that names no input stays as
 * written) and "params" (the bound values); output "result"
 * iterates the result rows as maps keyed by column label, and "affected" is the count of an update.
 * The session stays open for the later calls on the same interface; the statements of a call stay
 * open (so its rows can be read later) until the next call or close.
 */
public class DbCommand implements Actor {
    private IoSession session;
    private String sessionInterface;
    private final List<AutoCloseable> open = new ArrayList<>();

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        closeStatements();
        String iface = input.string("interface");
        if (session == null || !Objects.equals(iface, sessionInterface)) {
            closeSession();
            session = context.ioProvider().createSession(iface);
            if (session == null) throw new IllegalArgumentException("Interface " + iface + " not found");
            sessionInterface = iface;
        }
        String sql = Util.dynamicString(input.string("sql"), true, name -> input.fields().containsKey(name) ? ParamConvertor.toString(input.get(name)) : "${" + name + "}");
        Object[] params = input.get("params") == null ? new Object[0] : ParamConvertor.toArray(input.get("params"));
        IoCommand.Result result = execute(input.bool("batch"), sql, params);
        output.put("result", result);
        int affected = result == null ? -1 : result.rowsAffected();
        if (affected >= 0) output.put("affected", affected);
    }

    /**
     * Runs one statement on the actor's session; batch adds it to the session's batch, which runs
     * at the session's commit.
     */
    protected IoCommand.Result execute(boolean batch, String sql, Object... params) throws Exception {
        IoCommand.Statement statement = session.prepareStatement(sql);
        open.add(statement);
        if (batch) {
            statement.batch(params);
            return new IoCommand.Result() {
            };
        }
        IoCommand.Result result = statement.execute(params);
        open.add(0, result);
        return result;
    }

    private void closeStatements() {
        open.forEach(Util::safeClose);
        open.clear();
    }

    private void closeSession() {
        Util.safeClose(session);
        session = null;
        sessionInterface = null;
    }

    @Override
    public void close() {
        closeStatements();
        closeSession();
    }
}
