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

import org.apache.commons.lang3.StringUtils;

/**
 * Answers whether a named user may perform an action, as a single row holding "true" or "false".
 */
public class CheckPermissionsCommand extends SimpleFabricCommand<CommandDefinition.CHECK_PERMISSION> {
    private static final Type[] TYPES = {String.class};
    private static final String[] COLUMNS = {"IS USER PERMITTED"};

    public CheckPermissionsCommand() {
        super(COLUMNS, TYPES);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.CHECK_PERMISSION> statementParams) {
        String userName = statementParams.first().string(CommandDefinition.CHECK_PERMISSION.USER);
        String method = statementParams.first().string(CommandDefinition.CHECK_PERMISSION.METHOD);

        List<Object[]> rows = new ArrayList<>();

        // Parsed outside the try, so a parse failure is not rewritten by the message below.
        PermissionActions actions = Util.parseEnum(PermissionActions.class, method);
        try {
            boolean authorize = AuthorizationServices.instance().isAuthorized(userName, new String[]{actions.toString()});
            rows.add(new Object[]{String.valueOf(authorize)});
            return rows;
        } catch (Exception e) {
            // Any failure of the authorization check is reported as an invalid operation listing
            // the known actions, with the cause kept.
            throw new IllegalArgumentException(String.format("%s is invalid operation. Operation can be one of : %s or web service name", method.toUpperCase(), StringUtils.join(PermissionActions.actions, ",")), e);
        }
    }

}
