/*
 * Creates a user in two stores, first in the authentication service if the user is absent there,
 * then in SecurityDao, with the name lower-cased for both. The command is refused at once when the
 * authentication configuration marks authenticators read-only. If SecurityDao already has the
 * user, it fails unless IF NOT EXISTS was given, and then it reports zero rows. Running it
 * requires the ALL permission, and bind rewrites the statement text so the password is masked.
 */
package com.jaltenor.fabric.session.command.security;

import com.google.common.collect.ImmutableSet;
import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.shared.logging.MessageProperties;
import com.jaltenor.fabric.authentication.AuthenticationConfig;
import com.jaltenor.fabric.authentication.AuthenticationServices;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.ParserPreparedStatement;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.common.FabricSessionException;

import java.util.Set;

public class CreateUserCommand extends SimpleFabricCommand<CommandDefinition.CREATE_USER> {


    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.CREATE_USER> sp) {

        StatementParamsFrame<CommandDefinition.CREATE_USER> frame = sp.first();
        // Lower-casing makes Bob and bob the same user in both stores and in the duplicate check.
        String userName = frame.string(CommandDefinition.CREATE_USER.USER).toLowerCase();
        String password = frame.string(CommandDefinition.CREATE_USER.PASSWORD);
        boolean superuser = frame.bool(CommandDefinition.CREATE_USER.SUPERUSER);
        boolean ifNotExists = frame.bool(CommandDefinition.CREATE_USER.IF_NOT_EXISTS);

        AuthenticationConfig config = Configurator.load(AuthenticationConfig.class);
        if(config.READ_ONLY_AUTHENTICATORS){
            throw new FabricSessionException("Create user is disabled when authenticator is readonly");
        }

        // The authentication-side user is created before the SecurityDao duplicate check, so it
        // can exist even when the command then throws or returns zero rows.
        if (!AuthenticationServices.instance().ifAuthUserExists(userName)) {
            AuthenticationServices.instance().createUser(userName, password);
        }

        // A user already in SecurityDao fails the command with TABLE_ALREADY_EXISTS unless IF NOT
        // EXISTS was given, which instead yields zero affected rows.
        if (SecurityDao.instance.getUser(userName) != null) {
            if (!ifNotExists)
                throw new FabricSessionException(
                        String.format(MessageProperties.getInstance().getProperty("TABLE_ALREADY_EXISTS.val"), "USER", userName));
            else
                return FabricResult.ZERO_ROWS_AFFECTED;
        }

        SecurityDao.instance.createUser(userName, password, superuser);
        return FabricResult.ONE_ROW_AFFECTED;
    }


    @Override 
    public Set<PermissionActions> requiredPermissions() { 
        // Only callers holding the ALL permission may run this command.
        return ImmutableSet.of(PermissionActions.ALL); 
    }

    @Override
    public StatementParams<CommandDefinition.CREATE_USER> bind(ParserPreparedStatement<CommandDefinition.CREATE_USER> statement, Object... args) {
        // The arguments are bound once to read the user name and superuser flag, the query text is
        // replaced, and the statement is bound again against the rewritten text.
        StatementParams<CommandDefinition.CREATE_USER> sp = super.bind(statement, args);
        StatementParamsFrame<CommandDefinition.CREATE_USER> frame = sp.first();
        String userName = frame.string(CommandDefinition.CREATE_USER.USER);
        boolean superuser = frame.bool(CommandDefinition.CREATE_USER.SUPERUSER);
        // The password is shown as ****; for example, user bob with SUPERUSER set gives CREATE
        // USER bob with PASSWORD **** SUPERUSER.
        statement.setQuery(String.format("CREATE USER %s with PASSWORD ****%s", userName, superuser ? " SUPERUSER" : ""));
        return statement.bind(args);
    }
}
