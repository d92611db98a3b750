/*
 * Implements GETF, where the instance id is not given directly but computed by running a named LU
 * function. getParams overrides the base version: for each frame with a non-empty LU name it
 * invokes that function and builds a new frame holding only the LU name, the computed IID and the
 * DC name. The parallel and stop-on-error flags are still read by the base class from the original
 * statement parameters, not from these rebuilt frames. ScopeCommand then attaches the instances
 * exactly as it does for GET.
 */
package com.jaltenor.fabric.session.command.scope;

import com.jaltenor.cdbms.execution.UserCodeExecution;
import com.jaltenor.cdbms.lut.FunctionDef;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.common.FabricSessionException;

import java.util.ArrayList;
import java.util.List;

public class GetFCommand extends ScopeCommand<CommandDefinition.GETF> {
    @Override
    protected List<StatementParamsFrame<CommandDefinition.GETF>> getParams(FabricSession session,
                                                                           StatementParams<CommandDefinition.GETF> statementParams) {
        List<StatementParamsFrame<CommandDefinition.GETF>> list = new ArrayList<>();
        // Function calls happen here, before the base class runs validateInput and before any
        // attach. As a result, duplicate LU names are rejected only after each of their functions
        // has already run.
        statementParams.params().stream()
                .filter(p -> !Util.isEmpty(luName(p)))
                .forEach(p -> {
                    String luName = luName(p);
                    String func = p.string(CommandDefinition.GETF.FUNCTION);
                    String DC = p.string(CommandDefinition.GETF.DC_NAME);
                    Object[] args = p.array(CommandDefinition.GETF.ARGS);
                    String iid = invoke(session, luName, func, args);
                    list.add(new StatementParamsFrame<>(Util.map(
                            CommandDefinition.GETF.LU_NAME, luName,
                            CommandDefinition.GETF.IID, iid,
                            CommandDefinition.GETF.DC_NAME, DC)));
                });
        return list;
    }

    private String invoke(FabricSession session, String luName, String func, Object[] args) {
        // Looks up the LU type by name and then its LUDB function by the given function name. The
        // function runs with the calling session and the argument array taken from the frame.
        LUType luType = LUTypeFactoryImpl.getInstance().getTypeByName(luName);
        FunctionDef method = luType.getLudbFunction(func);
        // The function result is converted to text, as the GET path does for the IID.
        return FabricSessionException.wrap(() -> ParamConvertor.toString(UserCodeExecution.create().execute(new UserCodeExecution.UserCodeExecutionInput(session, luType, method, args))));
    }

    @Override
    String luName(StatementParamsFrame<CommandDefinition.GETF> frame) {
        return frame.string(CommandDefinition.GETF.LU_NAME);
    }

    @Override
    String iid(StatementParamsFrame<CommandDefinition.GETF> frame) {
        return ParamConvertor.toString(frame.object(CommandDefinition.GETF.IID));
    }

    @Override
    String dcName(StatementParamsFrame<CommandDefinition.GETF> frame) {
        // A missing DC name becomes the empty string. ScopeCommand treats any non-empty DC name as
        // a remote GET, which ASYNC_TRX mode rejects.
        return Util.def(frame.string(CommandDefinition.GETF.DC_NAME), "");
    }

    @Override
    Boolean parallel(StatementParamsFrame<CommandDefinition.GETF> frame) {
        String p = frame.string(CommandDefinition.GETF.PARALLEL);
        return p == null ? null : ParamConvertor.toBool(p);
    }

    @Override
    Boolean stopOnError(StatementParamsFrame<CommandDefinition.GETF> frame) {
        String p = frame.string(CommandDefinition.GETF.STOP_ON_ERROR);
        return p == null ? null : ParamConvertor.toBool(p);
    }
}
