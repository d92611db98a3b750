/*
 * Handles the ACTIVATEKEY command in two roles. Called with a reload-phase flag set to "true", it
 * runs just that master-key reload phase locally and returns its outcome. Otherwise it activates a
 * new master key on this node, then distributes ACTIVATEKEY commands carrying the phase 1 flag
 * and, only if that completed successfully, the phase 2 flag. Each result is a single row under
 * the one "Master Key" column declared in the constructor.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.NodeDistributorParams;
import com.jaltenor.cdbms.NodesDistributionResult;
import com.jaltenor.cdbms.NodesDistributor;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.cdbms.keys.MasterKeyGeneratorType;
import com.jaltenor.cdbms.keys.MasterKeyManager;
import com.jaltenor.cdbms.keys.MasterKeyStoreType;
import com.jaltenor.cdbms.services.version.VersionInfoChecker;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

public class ActivateKeyCommand extends SimpleFabricCommand<CommandDefinition.ACTIVATE_KEY> {

    private final static Log log = Log.a(ActivateKeyCommand.class);

    public ActivateKeyCommand() {
        super(new String[]{"Master Key"}, new Class[]{String.class});
    }

    @Override
    @NotNull
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.ACTIVATE_KEY> statementParams) throws Exception {
        // The phase flags are checked before anything else, so a distributed phase command never
        // activates another key; phase 1 wins if both flags are set.
        if ("true".equals(statementParams.first().string(CommandDefinition.ACTIVATE_KEY.MASTER_KEY_RELOAD_PHASE_1))) {
            return phase1();
        }
        if ("true".equals(statementParams.first().string(CommandDefinition.ACTIVATE_KEY.MASTER_KEY_RELOAD_PHASE_2))) {
            return phase2();
        }
        VersionInfoChecker versionInfoChecker = new VersionInfoChecker();
        String ver = versionInfoChecker.getBaseVersion();

        String generatorType = statementParams.first().string(CommandDefinition.ACTIVATE_KEY.GENERATORTYPE);
        String storeType = statementParams.first().string(CommandDefinition.ACTIVATE_KEY.STORETYPE);
        String name = statementParams.first().string(CommandDefinition.ACTIVATE_KEY.NAME);
        String args = statementParams.first().string(CommandDefinition.ACTIVATE_KEY.ARGS);
        // Name is required; empty generator and store types fall back to JAVA_AES and STRIPE_AES.
        if (StringUtils.isEmpty(name)) {
            throw new CdbmsException("Need value for 'name'");
        }

        if (StringUtils.isEmpty(generatorType)) {
            generatorType = MasterKeyGeneratorType.JAVA_AES.name();
        }

        if (StringUtils.isEmpty(storeType)) {
            storeType = MasterKeyStoreType.STRIPE_AES.name();
        }

        String remoteIp = session.getRemoteIP();
        String authUser = session.authName();

        // Activation runs outside the try block, so its exceptions reach the caller instead of
        // becoming a failure message.
        MasterKeyManager.instance().activateNewKey(generatorType, storeType, name, args, remoteIp, authUser, ver);

        // Waits 1.5 seconds after activation before the reload phases are distributed.
        Thread.sleep(1500);

        // Distribute the reload phases to the other nodes; phase 2 runs only if phase 1 completed successfully.
        boolean delay = false;
        try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(delay))) {
            NodesDistributionResult executionResult = distributor.execute("ACTIVATEKEY " + CommandDefinition.ACTIVATE_KEY.MASTER_KEY_RELOAD_PHASE_1 + "=true");
            if (executionResult.didCompletedSuccessfully()) {
                executionResult = distributor.execute("ACTIVATEKEY " + CommandDefinition.ACTIVATE_KEY.MASTER_KEY_RELOAD_PHASE_2 + "=true");
            }

            // The success row does not depend on either distribution result; only an exception,
            // including one from closing the distributor, yields the failure row.
            return Collections.singletonList(new String[]{"new key activated - '" + name + "'"});

        } catch (Exception e) {
            log.error(e);
            // For example, a failure with message "timeout" for key k1 gives "failed to activate
            // new key 'k1' - timeout"; a null message leaves just the first part.
            String failMsg = "failed to activate new key '" + name + "' ";
            if (e.getMessage() != null) {
                failMsg = failMsg.concat("- " + e.getMessage());
            }
            return Collections.singletonList(new String[]{failMsg});
        }
    }

    private Iterable<Object[]> phase1() {
        log.info("START reload master key phase 1");
        int count = MasterKeyManager.instance().reloadPhase1();
        log.info("END reload master key phase 1");

        // The row holds two one-element arrays: the phase name and the count from reloadPhase1 as
        // a string.
        return Collections.singletonList(
                new Object[]{
                        new Object[]{CommandDefinition.ACTIVATE_KEY.MASTER_KEY_RELOAD_PHASE_1.toString()},
                        new Object[]{String.valueOf(count)}
                });
    }


    private Iterable<Object[]> phase2() {
        log.info("START reload master key phase 2");
        MasterKeyManager.instance().reloadPhase2(true);
        log.info("END reload master key phase 2");

        return Collections.singletonList(new Object[]{new Object[]{CommandDefinition.ACTIVATE_KEY.MASTER_KEY_RELOAD_PHASE_2.toString()}});
    }


    @Override
    public Set<PermissionActions> requiredPermissions() {
        return EnumSet.of(PermissionActions.ACTIVATE_KEY);
    }


}
