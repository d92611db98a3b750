/*
 * Alters an existing user's password and superuser flag, then brings the user's admin permissions
 * into line with the new flag. The checks run before anything changes, in this order: a non-empty
 * user, the read-only authenticator limits, that the user exists, the caller's right to alter that
 * user, and the rights needed to grant SUPERUSER. bind rewrites the statement's query text so that
 * the password is masked.
 */
package com.jaltenor.fabric.session.command.security;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.exceptions.UnauthorizedException;
import com.jaltenor.fabric.authentication.AuthenticationConfig;
import com.jaltenor.fabric.authentication.AuthenticationServices;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.authentication.providers.Authenticator;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.ParserPreparedStatement;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.common.FabricSessionException;

import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AlterUserCommand extends SimpleFabricCommand<CommandDefinition.ALTER_USER> {

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.ALTER_USER> sp) {
        StatementParamsFrame<CommandDefinition.ALTER_USER> frame = sp.first();
        String password = frame.string(CommandDefinition.ALTER_USER.PASSWORD);
        String user = frame.string(CommandDefinition.ALTER_USER.USER);

        if (StringUtils.isEmpty(user)){
            throw new FabricSessionException("User is Empty or Null");
        }

        boolean authReadonly = Configurator.load(AuthenticationConfig.class).READ_ONLY_AUTHENTICATORS;

        // With read-only authenticators, only changes that carry no password and no SUPERUSER
        // grant get past this check and the one below.
        if (authReadonly && !StringUtils.isEmpty(password)) {
            throw new FabricSessionException("Alter user is disabled when authenticator is readonly");
        }

        if(SecurityDao.instance.getUser(user) == null) {
            throw new FabricSessionException(String.format("User %s does not exist", user));
        }

        // Users may alter themselves, except to set SUPERUSER. Altering anyone else needs ALL, and this check stands in for
        // the empty requiredPermissions.
        if( ! session.authName().equalsIgnoreCase(user) && ! session.authorize(PermissionActions.ALL.toString())){
            throw new UnauthorizedException(String.format("%s is not allowed to alter user %s",session.authName() ,user));
        }

        String s = frame.string(CommandDefinition.ALTER_USER.SUPERUSER);
        // An empty SUPERUSER parameter becomes NONE, which leaves admin permissions untouched
        // further down. Any other text is upper-cased before parsing, so superuser and SUPERUSER
        // mean the same.
        Authenticator.Permission permission = Util.isEmpty(s) ? Authenticator.Permission.NONE : Util.parseEnum(Authenticator.Permission.class, s.toUpperCase());
        if (permission == Authenticator.Permission.SUPERUSER && authReadonly) {
            throw new FabricSessionException("Alter user is disabled when authenticator is readonly");
        }
        // Granting SUPERUSER needs ALL even when users alter themselves, since the self check
        // above only decides who may be altered.
        if (permission == Authenticator.Permission.SUPERUSER && ! session.authorize(PermissionActions.ALL.toString())) {
            throw new UnauthorizedException(String.format("%s is not allowed to grant superuser to user %s", session.authName(), user));
        }

        AuthenticationServices.instance().alterUser(user, password, permission);

        // empty is true when the user holds no ALL permission after alterUser. A grant happens
        // only when it is missing, and a revoke only when it is present.
        boolean empty = SecurityDao.instance.permissions(user, PermissionActions.ALL.toString()).isEmpty();
        switch (permission) {
            case SUPERUSER:
                if (empty) {
                    SecurityDao.instance.grantAdminPermissions(user); // handle super-user as if it was admin role
                }
                break;
            case NOSUPERUSER:
                if (!empty) {
                    // The revoke runs as a statement on the caller's session; the lambda may throw
                    // SQLException from that statement, which Util.rte takes.
                    Util.rte(() -> {
                        try (Statement stmt = session.createStatement()) {
                            stmt.execute(String.format("revoke role admin from user %s", user));
                        }
                    });
                }
        }

        return FabricResult.ONE_ROW_AFFECTED;
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return new HashSet<>();
    }

    @Override
    public StatementParams<CommandDefinition.ALTER_USER> bind(ParserPreparedStatement<CommandDefinition.ALTER_USER> statement, Object... args) {
        // super.bind resolves the parameters so that the user name and superuser flag can be read
        // for the masked query text.
        StatementParams<CommandDefinition.ALTER_USER> sp = super.bind(statement, args);
        StatementParamsFrame<CommandDefinition.ALTER_USER> frame = sp.first();
        String username = frame.string(CommandDefinition.ALTER_USER.USER);
        String superuser = frame.string(CommandDefinition.ALTER_USER.SUPERUSER);
        // Example: user bob with SUPERUSER yields ALTER USER bob with password **** SUPERUSER, and
        // the password itself never enters the text.
        String query = String.format("ALTER USER %s with password ****", username);
        if (!Util.isEmpty(superuser)) {
            Authenticator.Permission permission = Util.parseEnum(Authenticator.Permission.class, superuser.toUpperCase());
            query += " " + permission.toString();
        }
        statement.setQuery(query);
        // The returned parameters come from binding the statement again after its query text was
        // replaced.
        return statement.bind(args);
    }

}
