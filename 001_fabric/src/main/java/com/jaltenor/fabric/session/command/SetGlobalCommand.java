/*
 * Handles the SET_GLOBAL command in two roles. On the coordinating node, coordinate checks the
 * caller's permission, writes the new value into the global settings store and sends a SET_GLOBAL
 * to the other nodes. On each node, executeLocal applies that value in memory and then redeploys
 * globals for the session's environment. The NAME parameter selects the change: the active
 * environment, an LU global variable, or config overrides that are replaced, merged, removed or
 * restored from a stored version. Config overrides are stored as one encrypted JSON map, so nodes
 * are sent only an empty CONFIG_OVERRIDES and reload the stored map themselves; the store must
 * therefore be written before distribution.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.NodeDistributorParams;
import com.jaltenor.cdbms.NodesDistributor;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.WebServiceManager;
import com.jaltenor.cdbms.shared.GlobalSettingsDao;
import com.jaltenor.cdbms.shared.GlobalSettingsDaoFactory;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.cdbms.shared.SessionLevelGlobalsUtil;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.encryption.Encryption;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.FieldData;
import com.jaltenor.fabric.common.ini.OverrideValue;
import com.jaltenor.fabric.parser.JSQLParserException;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.FabricDistributedCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.common.FabricSessionException;
import com.jaltenor.fabric.session.security.PermissionVerifier;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SetGlobalCommand extends FabricDistributedCommand<CommandDefinition.SET_GLOBAL> {

    // Logger
    private final static Log log = Log.a(SetGlobalCommand.class);

    /**
     * Values are matched against the upper-cased NAME parameter. executeLocal handles only
     * ENVIRONMENT, CONFIG_OVERRIDES and GLOBAL, because those are the only forms the coordinator
     * sends to nodes; any other value there reaches the default branch and throws.
     */
    private enum SupportedCommands {
        ENVIRONMENT,
        GLOBAL,
        CONFIG_OVERRIDES,
        CONFIG_OVERRIDES_ADD,
        CONFIG_OVERRIDES_REMOVE,
        CONFIG_OVERRIDES_VERSION
    }

    /**
     * A null value, which comes from a command with no '=' such as "CUSTOMER.MAX_ROWS", deletes
     * the stored setting. An empty string, as from "CUSTOMER.MAX_ROWS=", is stored as an empty
     * value.
     */
    private static void updateGlobalToCassandra(String user, GlobalParamsFromCommand params) {
        if (params.variableValue == null) {
            GlobalSettingsDaoFactory.getDao().deleteSetting(user, GlobalSettingsDao.GlobalSettingName.GLOBAL, params.luName, params.variableName);
        } else {
            GlobalSettingsDaoFactory.getDao().updateSetting(user, GlobalSettingsDao.GlobalSettingName.GLOBAL, params.luName, params.variableName, params.variableValue);
        }
    }
    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<CommandDefinition.SET_GLOBAL> statementParams) {

        // VALUE is read once and passed to whichever branch runs; the CONFIG_OVERRIDES branch
        // ignores it and reads the stored map instead.
        String value = statementParams.first().string(CommandDefinition.SET_GLOBAL.VALUE);


        switch (Util.parseEnum(SupportedCommands.class, statementParams.first().string(CommandDefinition.SET_GLOBAL.NAME).toUpperCase())) {
            case ENVIRONMENT: {
                InterfacesManager.getInstance().setActiveEnvironment(value);
                break;
            }

            case CONFIG_OVERRIDES: {
                localSetGlobalConfig();
                break;
            }

            case GLOBAL: {
                localSetGlobalParam(value);
                break;
            }

            default:
                throw new FabricSessionException("Unexpected SupportedCommand");
        }

        // Runs after every handled branch, so an environment, override or global change takes
        // effect in the session environment's deployed globals.
        LUType.deployGlobalsOnGlobalEnv(session.environment());

        return FabricResult.ZERO_ROWS_AFFECTED;
    }
    public static void localSetGlobalConfig(){
        // The store keeps a single overrides record; its setting name doubles as both key
        // arguments. The record is decrypted before parsing.
        String configJson = GlobalSettingsDaoFactory.getDao().getSetting(GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES, GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES.toString(), GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES.toString());
        configJson = Encryption.decrypt(configJson);

        // An empty or missing record yields an empty map, which clears all overrides on this node
        // rather than leaving the old ones.
        Map<String, String> c = Util.isEmpty(configJson) ? Util.map() : Json.get().fromJson(configJson);
        Configurator.setOverrides(c);

    }

    @Override
    protected FabricResult coordinate(FabricSession session, StatementParams<CommandDefinition.SET_GLOBAL> statementParams) throws SQLException, JSQLParserException {

        String value = statementParams.first().string(CommandDefinition.SET_GLOBAL.VALUE);

        // Same NAME dispatch as executeLocal, but all six forms are accepted here, since this path
        // runs on the node that received the user's command.
        switch (Util.parseEnum(SupportedCommands.class, statementParams.first().string(CommandDefinition.SET_GLOBAL.NAME).toUpperCase())) {
            case ENVIRONMENT: {
                coordinatorSetGlobalActiveEnvironment(session, value);
                // Refreshes CDC jobs only after the new environment has been stored and
                // distributed to the nodes.
                DeployCdcJobs.refresh();
                break;
            }

            case CONFIG_OVERRIDES: {
                // The three override forms return the key/value result table directly, so the
                // EFFECTIVE_GLOBAL reset below is skipped for them. It runs for ENVIRONMENT,
                // CONFIG_OVERRIDES_VERSION and GLOBAL.
                return coordinatorSetGlobalConfig(session, value, false, false);
            }

            case CONFIG_OVERRIDES_ADD: {
                return coordinatorSetGlobalConfig(session, value, true, false);
            }
            case CONFIG_OVERRIDES_REMOVE: {
                return coordinatorSetGlobalConfig(session, value, false, true);
            }

            case CONFIG_OVERRIDES_VERSION: {
                // Restores an earlier overrides map. The table that coordinatorSetGlobalConfig
                // builds is discarded, and the caller receives ONE_ROW_AFFECTED.
                coordinatorSetGlobalConfigByVersion(session, value);
                break;
            }

            case GLOBAL: {
                coordinatorSetGlobalParam(value, session);
                break;
            }

            default:
                throw new FabricSessionException("Unexpected SupportedCommand");
        }

        // Reset the stored effective global status
        GlobalSettingsDaoFactory.getDao().updateSetting(
                session.authName(),
                GlobalSettingsDao.GlobalSettingName.EFFECTIVE_GLOBAL,
                GlobalSettingsDao.GlobalSettingName.EFFECTIVE_GLOBAL.toString(),
                GlobalSettingsDao.GlobalSettingName.EFFECTIVE_GLOBAL.toString(),
                SessionLevelGlobalsUtil.emptySessionGlobalStatus());

        // Reached only after the chosen branch has stored and distributed its change without
        // throwing.
        return FabricResult.ONE_ROW_AFFECTED;
    }

    private void coordinatorSetGlobalConfigByVersion(FabricSession session, String version) {

        // Get the history with the version number
        Long v = ParamConvertor.toInteger(version);
        InternalDbResult history = GlobalSettingsDaoFactory.getDao().getSettingsHistory(GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES, null, null, v);

        // Only the first row of the history result is used.
        Optional<InternalDbResult.InternalDbRow> historyRow = history.first();

        if (!historyRow.isPresent())
            throw new IllegalArgumentException("No value found for version " + version);

        // The value is encrypted, so we need to decrypt it
        String confJson = Encryption.decrypt(historyRow.get().getString("value"));

        // The decrypted JSON is applied as a full replacement (add and remove both false), which
        // re-encrypts and redistributes it exactly like a manual CONFIG_OVERRIDES command.
        coordinatorSetGlobalConfig(session, confJson, false, false);

    }

    private static void localSetGlobalParam(String globalParam) {
        GlobalParamsFromCommand params = new GlobalParamsFromCommand(globalParam);

        // If Utils.isWS accepts the LU name, the change goes to every LU type returned by
        // WebServiceManager.luTypesInUse(). Otherwise it goes only to the named type.
        Set<LUType> luTypes = Utils.isWS(params.luName) ? WebServiceManager.luTypesInUse() : Collections.singleton(LUTypeFactoryImpl.getInstance().getTypeByName(params.luName));

        luTypes.forEach(lu -> {
            // Any exception from changeGlobalValue is rethrown through
            // FabricSessionException.wrap, which stops the remaining LU types in the loop.
            FabricSessionException.wrap(() -> lu.changeGlobalValue(params.variableName, params.variableValue, false, false));
        });
    }

    /**
     * This method is synchronized on the command instance, so read-modify-write cycles on the
     * stored overrides through the same instance do not interleave. configStr is the JSON object
     * of overrides to apply.
     */
    private synchronized FabricResult coordinatorSetGlobalConfig(FabricSession session, String configStr, boolean add, boolean remove) {

        if (!PermissionVerifier.verifyUserPermissions(session, PermissionActions.SET_GLOBAL_CONFIG_OVERRIDES)) {
            throw new IllegalArgumentException(String.format("%s is not allowed to set global config overrides", session.authName()));
        }

        if (configStr == null) {
            String cmd = add ? "config_overrides_add" : ((remove ? "config_overrides_remove" : "config_overrides"));
            throw new FabricSessionException("Usage: set_global %s='<configuration override json>'".formatted(cmd));
        }

        log.info("START of set global config overrides");

        String currentConfigJson = GlobalSettingsDaoFactory.getDao().getSetting(GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES, GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES.toString(), GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES.toString());
        currentConfigJson = Encryption.decrypt(currentConfigJson);

        // The request map m starts as the parsed configStr. A literal JSON null gives an empty
        // map, so a plain replace with "null" clears all overrides.
        Map<String, String> m = Json.get().fromJson(configStr);
        if (m == null) {
            m = new HashMap<>();
        }
        // Each value is rewritten through String.valueOf. Replacing values of existing keys does
        // not change the map's structure, so this is allowed while iterating.
        for (Map.Entry<String, String> kv : m.entrySet()) {
            m.put(kv.getKey(), String.valueOf(kv.getValue()));
        }


        // For add or remove, m is swapped for the current stored map after editing. For example,
        // stored {"a":"1","b":"2"} with add {"b":"3"} gives {"a":"1","b":"3"}, and with remove
        // {"a":""} gives {"b":"2"}; only the keys of a remove request matter.
        if (add || remove) {
            Map<String, String> cm = Util.isEmpty(currentConfigJson) ? Util.map() : Json.get().fromJson(currentConfigJson);
            if (add) {
                m.entrySet().forEach(kv -> cm.put(kv.getKey(), kv.getValue()));
            } else {
                m.entrySet().forEach(kv -> cm.remove(kv.getKey()));
            }
            m = cm;
        }

        // Written before distribution because every node's local handler reloads this stored
        // record.
        GlobalSettingsDaoFactory.getDao().updateSetting(session.authName(), GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES, GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES.toString(), GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES.toString(), Encryption.encrypt(Json.get().toJson(m)));

        try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(true))) {
            // Runs with NodeDistributorParams(true). A failure restores the previous encrypted
            // JSON and redistributes it, so the nodes reload the old map; the original exception
            // is then rethrown. A failure of that second distribution is only logged.
            distributor.execute("SET_GLOBAL CONFIG_OVERRIDES=''");
        } catch (Exception ex) {
            log.error("Distribute SET_GLOBAL CONFIG_OVERRIDES failed. Rolling back changes...", ex);
            // Rollback
            GlobalSettingsDaoFactory.getDao().updateSetting(session.authName(), GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES, GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES.toString(), GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES.toString(), Encryption.encrypt(currentConfigJson));
            try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(true))) {
                distributor.execute("SET_GLOBAL CONFIG_OVERRIDES=''");
            } catch (Exception rollbackEx) {
                log.error("Rollback distribute SET_GLOBAL CONFIG_OVERRIDES failed.", rollbackEx);
            }
            throw ex;
        }
        // Snapshots are read after distribution so the table shows values as this node now sees
        // them.
        Map<String, FieldData> configSnapshot = Configurator.settingsSnapshot();
        Map<String, OverrideValue> overrides = Configurator.overridesSnapshot();
        List<Object[]> result = new ArrayList<>();

        // The result lists only keys named in the request, looking each one up first in settings
        // and then in overrides. Keys found in neither, such as a removed override with no base
        // setting, produce no row.
        Map<String, String> curr = Json.get().fromJson(configStr);
        if (curr == null) {
            curr = new HashMap<>();
        }
        for (Map.Entry<String, String> kv : curr.entrySet()) {
            if (configSnapshot.containsKey(kv.getKey())) {
                result.add(new Object[]{kv.getKey(), configSnapshot.get(kv.getKey()).value()});
            } else if (overrides.containsKey(kv.getKey())) {
                result.add(new Object[]{kv.getKey(), overrides.get(kv.getKey()).value()});
            }
        }
        FabricResult res = FabricResult.simple(new String[]{"Key", "Value"}, new Type[]{String.class, String.class}, result);

        log.info("END of set global config overrides");
        return res;
    }

    /**
     * An empty or null environment skips the existence check but is still stored and distributed,
     * so it clears the active environment.
     */
    private synchronized void coordinatorSetGlobalActiveEnvironment(FabricSession session, String environment) {

        if (!PermissionVerifier.verifyUserPermissions(session, PermissionActions.SET_GLOBAL_ENVIRONMENT)) {
            throw new IllegalArgumentException(String.format("%s is not allowed to set global active environment", session.authName()));
        }

        log.info("START of set global environments");

        if (!StringUtils.isEmpty(environment)) {
            // Checks that the environment exists before anything is stored, so an unknown name
            // leaves the stored setting and the nodes unchanged.
            InterfacesManager.getInstance().checkEnvironmentExists(environment, true);
        }

        GlobalSettingsDaoFactory.getDao().updateSetting(session.authName(), GlobalSettingsDao.GlobalSettingName.ACTIVE_ENVIRONEMENT, GlobalSettingsDao.GlobalSettingName.ACTIVE_ENVIRONEMENT.toString(), GlobalSettingsDao.GlobalSettingName.ACTIVE_ENVIRONEMENT.toString(), environment);

        try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(true))) {
            // Unlike the overrides path, a failed distribution here is not rolled back; the new
            // environment is already stored.
            distributor.execute(String.format("SET_GLOBAL ENVIRONMENT='%s'", environment));
        }

        log.info("END of set global environments");
    }

    /**
     * Parses "<LU>.<PARAM>[=<VALUE>]". A parse failure, for example text with no dot, is reported
     * as a usage error.
     */
    private synchronized void coordinatorSetGlobalParam(String globalParam, FabricSession session) {

        if (!PermissionVerifier.verifyUserPermissions(session, PermissionActions.SET_GLOBAL_GLOBAL)) {
            throw new IllegalArgumentException(String.format("%s is not allowed to set global global", session.authName()));
        }

        GlobalParamsFromCommand params;

        try {
            params = new GlobalParamsFromCommand(globalParam);
        } catch (Exception e) {
            throw new FabricSessionException("Usage: set_global global '<LUT NAME>.<PARAM_NAME>[=<PARAM_VALUE>]'", e);
        }

        // "*" expands to one recursive call per LU type, each rebuilt as "LU.PARAM[=VALUE]". Each
        // call checks permission, stores and distributes separately. A failure on one LU is logged
        // at debug level and the loop continues. The synchronized lock is reentrant, so the
        // recursion does not block.
        if (params.luName.equals("*")) {
            Collection<String> lusList = LUType.getLuTypeList().get();
            for (String luName : lusList) {
                try {
                    String newGlobalParam = luName + "." + params.variableName;
                    if (params.variableValue != null) {
                        newGlobalParam += "=" + params.variableValue;
                    }
                    coordinatorSetGlobalParam(newGlobalParam, session);
                } catch (Exception e) {
                    log.debug("Running " + globalParam + "but can not change on LU " + luName, e);
                }
            }
            return;
        }

        LUType lu = LUTypeFactoryImpl.getInstance().getTypeByName(params.luName);
        // The value is applied on this node first, so an invalid variable or LU throws before
        // anything is stored or distributed.
        FabricSessionException.wrap(() -> lu.changeGlobalValue(params.variableName, params.variableValue, false, false));
        // saved before it is distributed: each node reloads the stored values over its own
        updateGlobalToCassandra(session.authName(), params);
        // Any double quotes in the original text are doubled so it fits inside the quoted GLOBAL
        // value sent to the nodes.
        distribute(session, String.format("SET_GLOBAL GLOBAL=\"%s\"", globalParam.replace("\"", "\"\"")));

        log.info("END of set global global");
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        // Lists only the global and environment permissions. The config overrides permission is
        // checked inside coordinatorSetGlobalConfig.
        return EnumSet.of(
                PermissionActions.SET_GLOBAL_GLOBAL,
                PermissionActions.SET_GLOBAL_ENVIRONMENT);
    }

    /**
     * Splits at the first dot into LU name and the rest, then at the first '=' into variable name
     * and value. For example, "CUST.A.B= x" gives luName "CUST", variableName "A.B" and
     * variableValue " x". The names are trimmed but the value is kept as written.
     */
    static class GlobalParamsFromCommand {
        String variableName;
        String luName;
        String variableValue;

        GlobalParamsFromCommand(String command) {
            int dotSeparator = command.indexOf('.');

            // With no dot, indexOf returns -1 and this substring call throws
            // StringIndexOutOfBoundsException.
            luName = command.substring(0, dotSeparator).trim();

            command = command.substring(dotSeparator + 1);

            // With limit 2, any later '=' stays in the value, and "X=" still yields two parts, the
            // second being an empty string.
            String[] input = command.split("=", 2);

            variableName = input[0].trim();

            if (input.length == 2) {
                variableValue = input[1];
            } else {
                if (command.contains("=")) {
                    variableValue = "";
                } else {
                    variableValue = null;
                }
            }
        }
    }
}
