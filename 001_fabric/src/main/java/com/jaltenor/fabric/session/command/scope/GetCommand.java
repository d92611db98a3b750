/*
 * Adapts GET statement parameters to the scope-setting flow inherited from ScopeCommand. That flow
 * calls these accessors once per parameter frame to read the LU name, instance id, data center
 * name and the optional parallel and stop-on-error flags.
 */
package com.jaltenor.fabric.session.command.scope;

import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;

public class GetCommand extends ScopeCommand<CommandDefinition.GET> {

    @Override
    String luName(StatementParamsFrame<CommandDefinition.GET> frame) {
        return frame.string(CommandDefinition.GET.LU_NAME);
    }

    @Override
    String iid(StatementParamsFrame<CommandDefinition.GET> frame) {
        // The IID may arrive as any object, so it is converted to text before use.
        return ParamConvertor.toString(frame.object(CommandDefinition.GET.IID));
    }

    @Override
    String dcName(StatementParamsFrame<CommandDefinition.GET> frame) {
        return Util.def(frame.string(CommandDefinition.GET.DC_NAME), "");
    }

    @Override
    Boolean parallel(StatementParamsFrame<CommandDefinition.GET> frame) {
        String p = frame.string(CommandDefinition.GET.PARALLEL);
        // Null means this frame leaves the flag unset, so ScopeCommand moves on to the next frame
        // or falls back to its default.
        return p == null ? null : ParamConvertor.toBool(p);
    }

    @Override
    Boolean stopOnError(StatementParamsFrame<CommandDefinition.GET> frame) {
        String p = frame.string(CommandDefinition.GET.STOP_ON_ERROR);
        return p == null ? null : ParamConvertor.toBool(p);
    }
}
