/*
 * Creates a security role with an optional description and refuses a name that already exists.
 */
package com.jaltenor.fabric.session.command.security;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.shared.logging.MessageProperties;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

public class CreateRoleCommand extends SimpleFabricCommand<CommandDefinition.CREATE_ROLE> {

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.CREATE_ROLE> statementParams) throws Exception {
        String roleName = statementParams.first().string(CommandDefinition.CREATE_ROLE.NAME);
        String comment = statementParams.first().string(CommandDefinition.CREATE_ROLE.DESCRIPTION);

        // An existing role raises a plain Exception whose text comes from the
        // TABLE_ALREADY_EXISTS.val message template, filled with Role and the role name.
        if (SecurityDao.instance.checkIfRoleExists(roleName)) {
            Object[] params = {"Role", roleName};
            throw new Exception(String.format(MessageProperties.getInstance().getProperty("TABLE_ALREADY_EXISTS.val"), params));
        }
        // The description goes through Util.def with an empty-string default before the role is
        // stored.
        SecurityDao.instance.createRole(roleName, Util.def(comment, ""));
        return FabricResult.ONE_ROW_AFFECTED;
    }
}
