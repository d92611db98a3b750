/*
 * Handles a create-token command by reading the token name and the optional SECURED keyword, then
 * rejecting a name that already exists, a name that contains a space or comma, or any keyword
 * other than SECURED. It then asks SecurityDao to create the token for the given user, with an
 * empty user when none is supplied. For a secured token it returns a one-row result holding the
 * secret key that the DAO returned; otherwise it reports one affected row.
 */
package com.jaltenor.fabric.session.command.security;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.cdbms.shared.logging.MessageProperties;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreateTokenCommand extends SimpleFabricCommand<CommandDefinition.CREATE_TOKEN> {

    /**
     * validateTokenName checks the name against each of these characters, so adding one here
     * widens the rule without other changes.
     */
    private static List<Character> blackListChars = Arrays.asList(' ', ',');

    private static final String[] columnsNames = { "Secretkey" };
    private static final Type[] columnsTypes = { String.class };

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.CREATE_TOKEN> sp) throws Exception {

        // The name goes through Utils.removeSurroundingQuotes before the existence check and
        // validation, so both of them see the same value.
        String tokenName = Utils.removeSurroundingQuotes(sp.first().string(CommandDefinition.CREATE_TOKEN.TOKEN));
        List<StatementParamsFrame<CommandDefinition.CREATE_TOKEN>> comParams = sp.params();
        String secured = comParams.get(0).string(CommandDefinition.CREATE_TOKEN.SECURED);

        // The existence check runs before validation, so a duplicate name is reported even if it
        // also contains a blacklisted character.
        if (SecurityDao.instance.checkIfTokenExists(tokenName)) {
            Object[] params = { "Token", tokenName };
            throw new Exception( String.format(
                    MessageProperties.getInstance().getProperty("TABLE_ALREADY_EXISTS.val"), params));
        }

        validateTokenName(tokenName);
        validateSecured(secured);
        boolean isSecured =  Util.eq(secured,"SECURED");
        String secretkey = SecurityDao.instance.createToken(tokenName,Util.def(sp.first().string(CommandDefinition.CREATE_TOKEN.USER), ""),isSecured);
        // Only secured tokens return the secret key, in a single row under the Secretkey column;
        // unsecured tokens report just one affected row.
        if (isSecured) {
            List<Object[]> rows = new ArrayList<Object[]>();
            Object row[] = {secretkey} ;
            rows.add(row);
            return FabricResult.simple(columnsNames, columnsTypes, rows);
        }
        return FabricResult.ONE_ROW_AFFECTED;
    }

    private void validateTokenName(String tokenName) {
        blackListChars.forEach(ch->{
            if(tokenName.indexOf(ch)>=0)
                throw new CdbmsException("Invalid token name: ',' and space are invalid characters");
        });
    }

    private void validateSecured(String secured) {
        // A missing keyword is valid and means an unsecured token.
        if(secured == null)
            return;

        // Any casing of SECURED passes here; every other literal fails the whole command before a
        // token is created.
        if(! secured.equalsIgnoreCase("SECURED")) {
            throw new CdbmsException("Invalid literal '" +  secured +"' optional 'SECURED' is expected");
        }
    }

}
