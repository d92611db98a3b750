/*
 * Implements a listing command that turns one requested list kind into a table of rows drawn from
 * configuration, security data, LU types, interfaces, web services and backup storage.
 * boundExecute is the only entry point: it parses the kind, checks the permission tied to that
 * kind, removes the named parameters that kind accepts, rejects any leftovers, and then calls the
 * matching builder. Each builder collects Object[] rows through addRow and passes column names,
 * column types and the rows, most of them sorted, to FabricResult.simple. LUT_COLS pairs each
 * optional LU-type column with its type and value function, and luTypes evaluates those functions
 * in parallel.
 */
package com.jaltenor.fabric.session.command.list;

import com.jaltenor.cdbms.dao.LUTypeInfoDao;
import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.exceptions.UnauthorizedException;
import com.jaltenor.cdbms.lut.DbInterface;
import com.jaltenor.cdbms.lut.InterfacesList;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LuTypeNotFoundException;
import com.jaltenor.cdbms.lut.MTableDeployUtil;
import com.jaltenor.cdbms.lut.WebServiceManager;
import com.jaltenor.cdbms.securityProfiles.SecurityProfilesHolder;
import com.jaltenor.cdbms.shared.GlobalSettingsDao;
import com.jaltenor.cdbms.shared.GlobalSettingsDaoFactory;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.cdbms.ws.GraphitEndPointManager;
import com.jaltenor.fabric.authentication.AuthenticationServices;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.IteratorTranslate;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.FieldData;
import com.jaltenor.fabric.common.ini.OverrideValue;
import com.jaltenor.fabric.common.mtable.MTables;
import com.jaltenor.fabric.fabricdb.FabricDBConfig;
import com.jaltenor.fabric.fabricdb.storage.Storage;
import com.jaltenor.fabric.fabricdb.storage.StorageUtil;
import com.jaltenor.fabric.fabricdb.storage.StoredMDB;
import com.jaltenor.fabric.parser.statement.NamedParams;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.security.PermissionVerifier;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.jaltenor.fabric.common.Util.def;
import static com.jaltenor.fabric.common.Util.isEmpty;
import static com.jaltenor.fabric.common.Util.parseEnum;
import static com.jaltenor.fabric.common.Util.rte;
import static com.jaltenor.fabric.common.encryption.Encryption.decrypt;
import static com.jaltenor.fabric.parser.Utils.strip;
import static com.jaltenor.fabric.session.command.result.FabricResult.simple;
import static com.jaltenor.fabric.session.command.result.FabricResult.sortByFirst;
import static java.util.stream.Collectors.joining;

public class ListCommand extends SimpleFabricCommand<CommandDefinition.LIST> {
    private static final Log log = Log.a(ListCommand.class);

    public ListCommand() {
        super(new String[0], new Type[0]);
    }

    /**
     * List kinds accepted by boundExecute, matched against the uppercased request text. Aliases
     * such as LUT, ENVS, IGS and BF share a branch with their long names, and each constant
     * carries the permission checked before any parameter is read.
     */
    private enum LIST_TYPE {
        WS, DB_SOURCES, INTERFACES, LU_TYPES, LUT, ENVIRONMENTS, ENVS, INSTANCE_GROUPS, IGS, BROADWAY_FLOWS, BF, SECURITY_PROFILES,
        REF_BACKUPS, MTABLE, INSTANCES(PermissionActions.READ), CONFIG(PermissionActions.READ_CONFIG), CONFIG_OVERRIDES(PermissionActions.READ_CONFIG),
        CONFIG_OVERRIDES_HISTORY(PermissionActions.READ_CONFIG),
        ROLES(PermissionActions.ALL), USERS(PermissionActions.ALL), TOKENS(PermissionActions.ALL),
        ROLE_PERMISSIONS(PermissionActions.ALL), METHODS(PermissionActions.ALL);

        PermissionActions forcePermission = null;

        LIST_TYPE(PermissionActions forcePermission) {
            this.forcePermission = forcePermission;
        }

        // Types without an explicit permission require LIST_SETTINGS
        LIST_TYPE() {
            this(PermissionActions.LIST_SETTINGS);
        }

        /**
         * Checks the permission only when one is set. Every constant here is built with an
         * explicit action or through the no-arg constructor, so a request is checked unless that
         * action value is itself null.
         */
        void assertPermissions(FabricSession s) {
            if (forcePermission != null)
                PermissionVerifier.assertPermission(s, forcePermission);
        }
    }

    /**
     * Optional and fixed columns of the LU-type listing. The enum name is the column header, type
     * is the declared column type, and the function computes the cell value from an LU name and
     * the caller's session.
     */
    private enum LUT_COLS {
        LU_NAME(String.class, (lu, session) -> lu),
        /**
         * The function can return -1 when read access to the LU is denied, so a single forbidden
         * LU does not fail the whole listing. rte wraps the call because a BiFunction cannot throw
         * the checked SQLException.
         */
        COUNT(Integer.class, (lu, session) -> rte(() -> (int) getEntitiesCount(lu, session))),
        /**
         * Falls back to "Default" when the LU type has no storage value.
         */
        STORAGE(String.class, (lu, session) -> def(LUTypeFactoryImpl.getInstance().getTypeByName(lu).storage, "Default")),
        ;

        private final Type type;
        private final BiFunction<String, FabricSession, Object> columnValue;

        LUT_COLS(Type type, BiFunction<String, FabricSession, Object> func) {
            this.type = type;
            columnValue = func;
        }

        public Object apply(String luName, FabricSession session) {
            return this.columnValue.apply(luName, session);
        }

        public Type getType() {
            return type;
        }
    }

    /**
     * Counts the instances of one LU through an internal session opened under the caller's auth
     * name. Both the session and the instance stream are closed by try-with-resources, including
     * when the early -1 return is taken.
     */
    private static long getEntitiesCount(String luName, FabricSession session) throws SQLException {
        try (Session dbSession = FabricSessionService.connectInternal(session.authName())) {
            try {
                // Read authorization is checked before listing, and a denial is logged and
                // reported as -1 instead of being thrown.
                session.assertReadAuth(luName);
            } catch (UnauthorizedException e) {
                log.warn("Permission denied for lu " + luName);
                return -1;
            }
            try (var stream = dbSession.connection().listInstances(luName)) {
                return stream.count();
            }
        }
    }

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.LIST> statement) throws SQLException {
        StatementParamsFrame<CommandDefinition.LIST> frame = statement.first();
        // The kind is matched case-insensitively, so "lut" and "LUT" select the same constant.
        LIST_TYPE type = parseEnum(LIST_TYPE.class, frame.string(CommandDefinition.LIST.TYPE).toUpperCase());
        // The permission check runs before parameters are validated, so a caller without rights is
        // refused even if the parameters are also wrong.
        type.assertPermissions(session);
        NamedParams params = frame.namedParams(CommandDefinition.LIST.PARAMS);
        // Each branch first removes the parameters its kind uses, then calls validateParamsEmpty,
        // so any misspelled or unsupported name fails with SQLException instead of being silently
        // ignored. Removing before validating is required, because validation treats everything
        // still present as unknown.
        switch (type) {
            case WS:
                validateParamsEmpty(params);
                return ws();
            case DB_SOURCES:
                validateParamsEmpty(params);
                return dbsources(session);
            case INTERFACES:
                validateParamsEmpty(params);
                return interfaces(session);
            case LU_TYPES:
            case LUT:
                return luTypes(params, session);
            case ENVIRONMENTS:
            case ENVS:
                validateParamsEmpty(params);
                return environments();
            case INSTANCE_GROUPS:
            case IGS:
                validateParamsEmpty(params);
                return instanceGroups();
            case BROADWAY_FLOWS:
            case BF: {
                // Validation runs after broadwayFlows has received the params, so any it removes
                // are not reported as unknown.
                FabricResult res = ListBroadway.INSTANCE.broadwayFlows(params);
                validateParamsEmpty(params);
                return res;
            }
            case SECURITY_PROFILES:
                validateParamsEmpty(params);
                return securityProfiles();
            case REF_BACKUPS:
                validateParamsEmpty(params);
                return refBackups();
            case MTABLE: {
                String lu = params.removeString("LU_NAME");
                validateParamsEmpty(params);
                return mtables(lu);
            }
            case INSTANCES: {
                String lu = params.removeString("LU_NAME");
                validateParamsEmpty(params);
                return instances(lu, session);
            }
            case CONFIG: {
                String sectionFilter = params.removeString("section_filter");
                String keyFilter = params.removeString("key_filter");
                validateParamsEmpty(params);
                return configDetailed(sectionFilter, keyFilter);
            }
            case CONFIG_OVERRIDES: {
                String sectionFilter = params.removeString("section_filter");
                String keyFilter = params.removeString("key_filter");
                validateParamsEmpty(params);
                return configOverrides(sectionFilter, keyFilter);
            }
            case CONFIG_OVERRIDES_HISTORY:
                validateParamsEmpty(params);
                return configOverridesHistory();
            case ROLES:
                validateParamsEmpty(params);
                return roles();
            case USERS:
                String userFilter = params.removeString("USER_FILTER");
                String rolesFilter = params.removeString("ROLE_FILTER");
                validateParamsEmpty(params);
                return users(userFilter, rolesFilter, session);
            case TOKENS:
                validateParamsEmpty(params);
                return tokens();
            case ROLE_PERMISSIONS:
                validateParamsEmpty(params);
                return rolePermissions();
            case METHODS:
                validateParamsEmpty(params);
                return methods();
            default:
                throw new IllegalArgumentException("Unknown parameter " + type);
        }
    }

    private FabricResult configOverridesHistory() {
        List<Object[]> result = new ArrayList<>();
        // Reads every stored version of the config-overrides setting. The result set is closed
        // when the method returns, after all rows have been copied into the list.
        try (InternalDbResult res = GlobalSettingsDaoFactory.getDao().getSettingsHistory(GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES, GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES.toString(), GlobalSettingsDao.GlobalSettingName.CONFIG_OVERRIDES.toString(), null)) {
            Map<String, FieldData> settingMetadata = Configurator.settingsSnapshot();
            Json json = Json.get();
            // The version column holds a millisecond timestamp, so the same number fills both the
            // Version and Date cells. sortByFirst then orders the history by version.
            res.stream().forEach(r -> addRow(result, r.getLong("version"), new Date(r.getLong("version")), r.getString("user"), r.getString("node"), niceConfigOverrides(json, r.getString("value"), settingMetadata)));
            return simple(new String[]{"Version", "Date", "User", "Node id", "value"}, new Type[]{Long.class, Date.class, String.class, String.class, String.class}, sortByFirst(result));
        }
    }

    /**
     * Decrypts the stored JSON map of overrides and rewrites each key that the current settings
     * snapshot knows with that setting's present value, converted with String.valueOf. Keys
     * unknown to the snapshot keep their stored text. For example, if the stored map is
     * {"a.b":"x"} and a.b now holds 5, the output is {"a.b":"5"}. Calling put on a key that
     * already exists does not change the key set being iterated.
     */
    private static String niceConfigOverrides(Json json, String settingValue, Map<String, FieldData> fieldsData) {
        Map<String, String> overrides = json.fromJson(decrypt(settingValue));
        for (String k : overrides.keySet()) {
            if (fieldsData.containsKey(k)) {
                overrides.put(k, String.valueOf(fieldsData.get(k).value()));
            }
        }
        return json.toJson(overrides);
    }

    /**
     * Builds one row per known setting, then one row per override whose key matches no setting.
     * The overrides map is a snapshot, so the removals below change only this local copy.
     */
    private static FabricResult configDetailed(String filterSection, String filterKey) {
        Map<String, FieldData> settings = Configurator.settingsSnapshot();
        Map<String, OverrideValue> overrides = Configurator.overridesSnapshot();
        List<Object[]> result = new ArrayList<>();
        for (Map.Entry<String, FieldData> kv : settings.entrySet()) {
            // The key is removed before the filter check. This ensures a setting hidden by the
            // filter still leaves the override map and does not come back in the second loop as an
            // unknown override.
            boolean override = overrides.remove(kv.getKey()) != null;
            String[] sk = configKey(kv.getKey());
            if (!configMatch(sk[0], sk[1], filterSection, filterKey)) {
                continue;
            }
            FieldData fd = kv.getValue();
            addRow(result, sk[0], sk[1], fd.value(), fd.encrypted(), fd.updateable(), fd.typeShortName(), fd.typeValues(), fd.defaultValue(), fd.descryption(), fd.hidden(), override);
        }
        // Only overrides without a matching setting remain here. They have no metadata, so they
        // are shown as type "Unknown", updateable, not encrypted, not hidden, and flagged as
        // overrides.
        for (Map.Entry<String, OverrideValue> kv : overrides.entrySet()) {
            String[] sk = configKey(kv.getKey());
            if (!configMatch(sk[0], sk[1], filterSection, filterKey)) {
                continue;
            }
            addRow(result, sk[0], sk[1], kv.getValue().value(), false, true, "Unknown", null, null, null, false, true);
        }
        return simple(new String[]{"Section", "Key", "Value", "Encrypted", "Updateable", "Type", "Type values", "Default value", "Description", "Hidden", "Override"},
                new Type[]{String.class, String.class, Object.class, Boolean.class, Boolean.class, String.class, String.class, Object.class, String.class, Boolean.class, Boolean.class},
                result);
    }

    /**
     * Filters are regular expressions applied with String.matches, which must match the whole
     * string. An empty filter matches anything. Because && binds tighter than ||, a row is
     * rejected when either non-empty filter fails. For example, a section filter "fab.*" accepts
     * section "fabric" but rejects "myfabric".
     */
    private static boolean configMatch(String section, String keyName, String filterSection, String filterKey) {
        if (!isEmpty(filterSection) && !section.matches(filterSection) || !isEmpty(filterKey) && !keyName.matches(filterKey)) {
            return false;
        }
        return true;
    }

    /**
     * Splits a full key on dots. A key without a dot gets an empty section, so "timeout" becomes
     * section "" and key "timeout". Callers read only the first two parts, so "a.b.c" is shown as
     * section "a" and key "b".
     */
    private static String[] configKey(String fullKey) {
        String[] sk = fullKey.split("\\.");
        if (sk.length == 1) {
            sk = new String[]{"", sk[0]};
        }
        return sk;
    }

    /**
     * Lists only overrides, each with its current value and default, filtered by the same section
     * and key rules as the detailed config listing.
     */
    private FabricResult configOverrides(String filterSection, String filterKey) {
        Map<String, OverrideValue> overrides = Configurator.overridesSnapshot();
        List<Object[]> result = new ArrayList<>();
        for (Map.Entry<String, OverrideValue> kv : overrides.entrySet()) {
            String[] sk = configKey(kv.getKey());
            if (!configMatch(sk[0], sk[1], filterSection, filterKey)) {
                continue;
            }
            addRow(result, sk[0], sk[1], kv.getValue().value(), kv.getValue().defaultValue());
        }
        return simple(new String[]{"Section", "Key", "Value", "Default value"},
                new Type[]{String.class, String.class, String.class, Object.class},
                result);
    }

    /**
     * Fails when any named parameter is still present after the branch has removed the ones it
     * accepts. The message lists the remaining keys joined by commas.
     */
    private void validateParamsEmpty(NamedParams params) throws SQLException {
        if (!params.values().isEmpty()) {
            throw new SQLException("Unknown parameter/s : " + String.join(",", params.keys()));
        }
    }

    /**
     * With no LU, every m-table is listed and its moreInfo value, or "" when absent, fills the
     * first column. With an LU, the m-table names deployed to it are listed, and the columns of
     * each are looked up by name through MTables.get.
     */
    private FabricResult mtables(String forLu) {
        List<Object[]> result = new ArrayList<>();
        if (isEmpty(forLu)) {
            MTables.getAll().forEach(e -> result.add(new Object[]{def(e.moreInfo(), ""), e.getName(), e.columns()}));
        } else {
            Collection<String> lus = new HashSet<>(List.of(forLu));
            lus.forEach(lu -> MTableDeployUtil.getLuMtables(lu).forEach(e -> result.add(new Object[]{lu, e, MTables.get(e).columns()})));

        }
        return simple(new String[]{LUT_COLS.LU_NAME.name(), "name", "columns"}, new Type[]{String.class, String.class, String[].class}, result);
    }

    private FabricResult refBackups() {
        // Listing is refused outright when the commons backup storage is configured as "none",
        // compared case-insensitively.
        if (Configurator.load(FabricDBConfig.class).commonsBackupStorage().equalsIgnoreCase("none")) {
            throw new RuntimeException("Backup storage is 'none'");
        }
        List<Object[]> result = new ArrayList<>();
        // The storage and its listing stream are both opened as resources and closed when the
        // method exits.
        try (Storage storage = StorageUtil.createStorage("k2_ref", Configurator.load(FabricDBConfig.class).COMMONS_BACKUP_DEFAULT_STORAGE);
             Stream<String> listStream = storage.listInstances()) {
            listStream.forEach((s) -> {
                // Each listed entry is loaded as a blob to read its schema hash and version, and
                // the blob buffer is closed right after those fields are taken. The version is
                // shown as a Date.
                StoredMDB mdb = StorageUtil.loadBlob(storage, s);
                addRow(result, s, mdb.schemaHash(), new Date(mdb.version()));
                Util.safeClose(mdb.buffer());
            });
            return simple(new String[]{"Schema", "Lu version", "Backup date"}, new Type[]{String.class, Long.class, Date.class}, sortByFirst(result), listStream);
        }
    }

    /**
     * An LU name is required. Fabric.getTypeByName runs before the auth check, and its return
     * value is not used.
     */
    private FabricResult instances(String lu, FabricSession session) {
        if (isEmpty(lu)) {
            throw new IllegalArgumentException("Lu name can't be empty");
        }
        Fabric.getTypeByName(lu);
        session.assertReadAuth(lu);
        // Rows are not collected. The result gets the stream, plus a supplier that wraps its
        // single iterator and turns each instance id into a one-cell row, so the rows can be
        // walked only once.
        Stream<String> iids = session.connection().listInstances(lu);
        Iterator<String> iter = iids.iterator();
        return simple(new String[]{"Instance"}, new Type[]{String.class}, () -> new IteratorTranslate<>(iter, (s) -> new Object[]{s}), iids);
    }

    private FabricResult securityProfiles() {
        List<Object[]> result = new ArrayList<>();
        // A null description is shown as an empty string.
        SecurityProfilesHolder.instance().getSecurityProfiles().forEach(sp -> addRow(result, sp.getName(), sp.getDescription() == null ? "" : sp.getDescription()));
        return simple(new String[]{"name", "description"}, new Type[]{String.class, String.class}, sortByFirst(result));
    }

    private FabricResult roles() {
        List<Object[]> result = new ArrayList<>();
        // Rows whose role name is INTERNAL, in any case, are skipped. Missing security profiles
        // become an empty set, so the cell is "".
        try (InternalDbResult res = com.jaltenor.cdbms.dao.SecurityDao.instance.getRolesData()) {
            res.stream().forEach(r -> {
                if ("INTERNAL".equalsIgnoreCase(r.getString("name"))) {
                    return;
                }
                addRow(result, r.getString("name"), stringify(def(r.getSet("security_profiles"), Collections.emptySet())), r.getString("description"));
            });
            return simple(new String[]{"name", "security profiles", "description"}, new Type[]{String.class, String.class, String.class}, sortByFirst(result));
        }
    }

    private FabricResult users(String userFilter, String roleFilter, FabricSession session) {
        List<Object[]> result = new ArrayList<>();
        // Both filters and the current user's authenticator are passed through to the
        // authentication services, which yield the matching users.
        AuthenticationServices.instance().listUsers(userFilter, roleFilter, session.getUser().authenticator()).forEachRemaining(u -> {
            addRow(result, u.getUsername(), isSuperUser(u.getRoles()), stringify(u.getRoles()));
        });
        return simple(new String[]{"user", "super user", "roles"}, new Type[]{String.class, Boolean.class, String.class}, sortByFirst(result));
    }

    /**
     * A user counts as a super user when any one of the user's roles has "*" among its permissions
     * for the ALL action. The check returns at the first such role. An empty role set gives false.
     */
    private boolean isSuperUser(Set<String> roles) {
        for (String role : roles) {
            Set<String> permissions = SecurityDao.getPermissionsForRole(role, PermissionActions.ALL.toString());
            if (permissions.contains("*")) return true;
        }

        return false;
    }

    private FabricResult tokens() {
        List<Object[]> result = new ArrayList<>();
        // Credentials owned by the INTERNAL user are skipped. Every other token is decrypted for
        // display, together with its secured flag and its sorted roles.
        com.jaltenor.cdbms.dao.SecurityDao.instance.credentials().forEach(r -> {
            if ("INTERNAL".equalsIgnoreCase(r.getString("user"))) {
                return;
            }
            Set<String> values = r.getSet("roles");
            addRow(result, decrypt(r.getString("enc_tok")), r.getBoolean("is_secured"), stringify(values));
        });
        return simple(new String[]{"token", "secured", "roles"}, new Type[]{String.class, Boolean.class, String.class}, sortByFirst(result));
    }

    private FabricResult methods() {
        List<Object[]> result = new ArrayList<>();
        // One row per name in PermissionActions.actions.
        for (String r : PermissionActions.actions) {
            addRow(result, r);
        }
        return simple(new String[]{"name"}, new Type[]{String.class}, sortByFirst(result));
    }

    private FabricResult rolePermissions() {
        List<Object[]> result = new ArrayList<>();
        // Entries whose method is INTERNAL are skipped. "%" is stripped from the method name, and
        // rows are sorted by role and then by method.
        com.jaltenor.cdbms.dao.SecurityDao.instance.rolesPermissions().forEach(r -> {
            if ("INTERNAL".equalsIgnoreCase(r.getString("method"))) {
                return;
            }
            Set<String> values = r.getSet("permissions");
            addRow(result, r.getString("role"), strip(r.getString("method"), "%"), stringify(values));
        });
        return simple(new String[]{"role", "method", "permissions"}, new Type[]{String.class, String.class, String.class}, FabricResult.sortByFirstThenSecond(result.stream()));
    }

    /**
     * Strips "%" from each value, sorts the values and joins them with commas. An empty set gives
     * "", and {"write","read"} gives "read,write".
     */
    private static String stringify(Set<String> s) {
        if (isEmpty(s)) return "";
        List<String> newList = new ArrayList<>(s.size());
        s.forEach(v -> newList.add(strip(v, "%")));
        return newList.stream().sorted().collect(joining(","));
    }

    /**
     * The varargs array itself becomes the row, so the column order is the argument order.
     */
    private static void addRow(List<Object[]> result, Object... values) {
        result.add(values);
    }

    private FabricResult instanceGroups() {
        List<Object[]> result = new ArrayList<>();
        // Instance groups are the keys of each LU type's entity-inclusion map. LU types whose map
        // is null contribute no rows, and the final sort orders rows by LU type and then by group.
        LUTypeInfoDao.instance.listLuTypes().forEach(lutName -> {
            LUType luType = LUTypeFactoryImpl.getInstance().getTypeByName(lutName);
            if (luType.ludbEntityInclusions != null) {
                List<String> igList = new ArrayList<>(luType.ludbEntityInclusions.keySet());
                Collections.sort(igList);
                result.addAll(igList.stream().map(s -> new Object[]{lutName, s}).toList());
            }
        });
        return simple(new String[]{"lu_type", "instance_group"}, new Type[]{String.class, String.class}, FabricResult.sortByFirstThenSecond(result.stream()));
    }

    private FabricResult environments() {
        return FabricResult.simpleSingleColumn("Environments", String.class, InterfacesManager.getInstance().getAllEnvironments());
    }

    private FabricResult luTypes(NamedParams params, FabricSession session) throws SQLException {
        // LU types on the special list are excluded. A requested LU_NAME must be in the remaining
        // list, so asking for a special type also raises LuTypeNotFoundException.
        Collection<String> luNamesList = LUTypeInfoDao.instance.listLuTypes().stream().filter(luName -> !com.jaltenor.cdbms.shared.Utils.getSpecialLuTypes().contains(luName)).toList();
        String lutName = params.removeString("LU_NAME");
        if (lutName != null) {
            if (!luNamesList.contains(lutName)) {
                throw new LuTypeNotFoundException(lutName);
            }
            luNamesList = Collections.singletonList(lutName);
        }
        // Each flag is on only for the value "Y", in any case. Any other value turns it off, but
        // the parameter is still removed, so it does not fail validation.
        boolean doCount = params.contains("count") && params.removeString("count").equalsIgnoreCase("Y");
        boolean showStorage = params.contains("STORAGE") && params.removeString("STORAGE").equalsIgnoreCase("Y");
        validateParamsEmpty(params);

        // The header order, LU_NAME, optional COUNT, optional STORAGE and then Project Version,
        // must match the order in which cells are added to each row below.
        List<String> cols = new ArrayList<>();
        List<Type> types = new ArrayList<>();
        cols.add(LUT_COLS.LU_NAME.name());
        types.add(LUT_COLS.LU_NAME.getType());
        if (doCount) {
            cols.add(LUT_COLS.COUNT.name());
            types.add(LUT_COLS.COUNT.getType());
        }
        if (showStorage) {
            cols.add(LUT_COLS.STORAGE.name());
            types.add(LUT_COLS.STORAGE.getType());
        }
        cols.add("Project Version");
        types.add(String.class);

        List<Object[]> rows = new ArrayList<>();
        // LU types are processed in parallel, because counting instances opens a session per LU.
        // ArrayList is not thread-safe, so appends are synchronized on the list. The completion
        // order is arbitrary, and sortByFirst restores order by LU name.
        luNamesList.stream().parallel().forEach(lu -> {
            List<Object> row = new ArrayList<>();
            row.add(lu);
            if (doCount) {
                row.add(LUT_COLS.COUNT.apply(lu, session));
            }
            if (showStorage) {
                // In single-FDB mode the storage column is always "Default", without consulting
                // the LU type.
                row.add(Fabric.isFdbOne() ? "Default" : LUT_COLS.STORAGE.apply(lu, session));
            }
            row.add(LUTypeFactoryImpl.getInstance().getTypeByName(lu).getProjectVersion());
            synchronized (rows) {
                rows.add(row.toArray());
            }
        });
        return simple(cols.toArray(String[]::new), types.toArray(Type[]::new), sortByFirst(rows));
    }

    private FabricResult ws() {
        // Arrays compare by identity, so this set does not merge equal rows. Duplicate endpoint
        // rows are merged earlier through the GraphitLine set.
        Set<Object[]> result = new HashSet<>();
        Set<GraphitLine> graphitLines = new HashSet<>();
        Map<String, List<GraphitEndPointManager.EndpointInfo>> graphitDataMap = GraphitEndPointManager.instance().getEndPointMap();
        // The name is the last path segment up to its first dot, so a key "x/y/orders.graphit"
        // yields "orders". Only the first endpoint of each list supplies the row data, so each
        // list must be non-empty. A deploy time of Long.MAX_VALUE is shown as a null Deployed
        // cell.
        graphitDataMap.forEach((key, endpoints) -> graphitLines.add(new GraphitLine(key.substring(key.lastIndexOf("/") + 1).split("\\.")[0],
                endpoints.get(0).getCategory(),
                "1.0",
                endpoints.get(0).getDeployTime() == Long.MAX_VALUE ? null : new Date(endpoints.get(0).getDeployTime()),
                endpoints.get(0).getProjectVersion())));
        graphitLines.forEach(e -> result.add(e.toArrayObject()));

        // Web services are added as rows with the same five columns. Version is fixed at "1.0",
        // and an LU type version of Long.MAX_VALUE is shown as null.
        Set<Object[]> wsResult = WebServiceManager.streamAll().
                map(ic -> new Object[]{ic.name(), ic.functionDef().getCategory().value, "1.0", ic.luTypeVersion() == Long.MAX_VALUE ? null : new Date(ic.luTypeVersion()), ic.luType().getProjectVersion()}).
                collect(Collectors.toSet());
        result.addAll(wsResult);

        return simple(new String[]{"Name", "Category", "Version", "Deployed", "Project Version"}, new Type[]{String.class, String.class, String.class, Date.class, String.class},
                sortByFirst(result.stream())
        );
    }

    /**
     * Row holder for one graph endpoint. equals and hashCode cover all five fields, so identical
     * rows collapse when they are added to a HashSet.
     */
    private static class GraphitLine {
        private String name;
        private String category;
        private Date deployed;
        private final String projectVersion;
        private String version;

        public GraphitLine(String name, String category, String version, Date deployed, String projectVersion) {
            this.name = name;
            this.category = category;
            this.version = version;
            this.deployed = deployed;
            this.projectVersion = projectVersion;
        }

        private Object[] toArrayObject() {
            return new Object[]{name, category, version, deployed, projectVersion};
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GraphitLine that = (GraphitLine) o;
            return Objects.equals(name, that.name) && Objects.equals(category, that.category) && Objects.equals(deployed, that.deployed) && Objects.equals(version, that.version) && Objects.equals(projectVersion, that.projectVersion);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, category, version, deployed, projectVersion);
        }
    }

    private FabricResult dbsources(FabricSession session) {
        String env = session.environment();
        // Only interfaces whose type name matches DbInterface's simple class name are kept. The
        // ACTIVE cell reflects the session's current environment.
        List<Object[]> result = InterfacesList.getInstance().getByFilters(Arrays.asList(DbInterface.class.getSimpleName())).stream().map(
                iface -> new Object[]{iface.getName(), iface.isActive(env), iface.getInterfaceTypeName()}
        ).toList();
        return simple(new String[]{"DB SOURCE", "ACTIVE", "TYPE"}, new Type[]{String.class, Boolean.class, String.class}, sortByFirst(result));
    }

    private FabricResult interfaces(FabricSession session) {
        String env = session.environment();
        // Lists every interface, with the same columns as the DB source listing, and reports each
        // one as active or not for the session's environment.
        List<Object[]> result = InterfacesList.getInstance().getAllInterfaces().stream().map(
                iface -> new Object[]{iface.getName(), iface.isActive(env), iface.getInterfaceTypeName()}
        ).toList();
        return simple(new String[]{"INTERFACE", "ACTIVE", "TYPE"}, new Type[]{String.class, Boolean.class, String.class}, sortByFirst(result));
    }

    /**
     * Returns no permissions up front, because the checks depend on the requested list kind and
     * run inside boundExecute through assertPermissions.
     */
    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }
}
