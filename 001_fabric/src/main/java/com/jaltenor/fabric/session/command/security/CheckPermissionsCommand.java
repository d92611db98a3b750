/*
 * Answers whether a named user is allowed a given action, as one row with a single String column,
 * IS USER PERMITTED, holding true or false.
 */
package com.jaltenor.fabric.session.command.security;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.authorization.AuthorizationServices;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CheckPermissionsCommand extends SimpleFabricCommand<CommandDefinition.CHECK_PERMISSION> {
    private static final Type[] TYPES = {String.class};
    private static final String[] COLUMNS = {"IS USER PERMITTED"};

    public CheckPermissionsCommand() {
        // Column names and types are fixed once and handed to the base class, so the row built
        // below must match this single String column.
        super(COLUMNS, TYPES);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.CHECK_PERMISSION> statementParams) {
        String userName = statementParams.first().string(CommandDefinition.CHECK_PERMISSION.USER);
        String method = statementParams.first().string(CommandDefinition.CHECK_PERMISSION.METHOD);

        List<Object[]> rows = new ArrayList<>();

        // A method that is not a known action is checked as a web service name.
        String action;
        try {
            // The method is passed to parseEnum as given, with no upper-casing; when it parses,
            // the enum's name is what gets checked.
            action = Util.parseEnum(PermissionActions.class, method).toString();
        } catch (Exception e) {
            action = method;
        }
        // A failure of the authorization check is reported as it is.
        boolean authorize = AuthorizationServices.instance().isAuthorized(userName, new String[]{action});
        // The boolean becomes the text true or false, so a user lacking the action gets a row
        // holding "false".
        rows.add(new Object[]{String.valueOf(authorize)});
        return rows;
    }

}
