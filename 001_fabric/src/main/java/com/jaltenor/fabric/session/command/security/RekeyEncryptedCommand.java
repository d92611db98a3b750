/*
 * After the caller passes a DEPLOY check, the statement frames are flattened by
 * FabricCommand.flatNameValue into a name-to-value map. Each value in the map is decrypted and
 * then encrypted again with FabricEncryption. The rows follow the two-column layout given to the
 * superclass constructor.
 */
package com.jaltenor.fabric.session.command.security;

import com.jaltenor.cdbms.FabricEncryption.FabricEncryption;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.FabricCommand;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.security.PermissionVerifier;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Re-encrypts the given encrypted values with the currently configured encryption key.
 * The result is a list of key name / re-encrypted value pairs; empty values are returned as is.
 */
public class RekeyEncryptedCommand extends SimpleFabricCommand<CommandDefinition.REKEY_ENCRYPTED> {
    private static final Log log = Log.a(RekeyEncryptedCommand.class);

    /**
     * The layout is given to the superclass, and every row built below holds the key name first
     * and the value second.
     */
    private static final String[] columnsNames = { "key_name", "encrypted_value" };
    private static final Type[] columnsTypes = { String.class, String.class };

    public RekeyEncryptedCommand() {
        super(columnsNames, columnsTypes);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session,
            StatementParams<CommandDefinition.REKEY_ENCRYPTED> args) {
        List<StatementParamsFrame<CommandDefinition.REKEY_ENCRYPTED>> params = args.params();
        List<Object[]> results = new ArrayList<Object[]>(params.size());

        // The DEPLOY permission is checked with an empty LU and id, before any value is decrypted.
        PermissionVerifier.verifyUserPermissions(session, PermissionActions.DEPLOY, "", "");
        log.info("Performing re-key to {} passwords", params.size());
        // The result holds one row per key of this map, so frames sharing a name give only one
        // row.
        Map<String, String> m = FabricCommand.flatNameValue(params, false);
        for (String key : m.keySet()) {
            String value = m.get(key);
            // Empty values pass through unchanged; others are decrypted and then encrypted again,
            // so a decrypt failure stops the whole command.
            String rekeyedValue = Util.isEmpty(value) ? value : FabricEncryption.encrypt(FabricEncryption.decrypt(value));
            results.add(new Object[] { key, rekeyedValue });
        }
        return results;
    }
}
