/*
 * Implements the set command, which reads and changes per-session settings kept in the session
 * scope. With no parameters it lists all non-empty settings, plus session-level globals for users
 * with read permission; a single name, optionally with an LU, shows one value; anything else
 * applies each frame in turn. Known Options names go through dedicated handlers that check
 * permissions, validate and switch session modes, while other names are stored as plain keys
 * prefixed with "LU." when an LU is given. An empty value removes a key instead of setting it.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.GlobalProperties;
import com.jaltenor.cdbms.shared.SessionLevelGlobalsUtil;
import com.jaltenor.cdbms.types.OutputArgs;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.cdc.CdcConfig;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.logbinder.LogIdUtil;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.ParserPreparedStatement;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.security.PermissionVerifier;
import com.jaltenor.fabric.session.sql.FabricResultSetMetaData;

import java.lang.reflect.Type;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Command responsible for 'set' command
 */
public class SetCommand extends SimpleFabricCommand<CommandDefinition.SET> {

    private static final Log log = Log.a(SetCommand.class);
    /**
     * These options are always considered by showAllSets even when absent from the scope, and
     * appear when their current or default value is non-empty.
     */
    private static final Options[] optionsToShow = new Options[]{Options.SYNC, Options.SCOPE, Options.PROJECT_NAME, Options.USERNAME, Options.USER_ROLES, Options.ENVIRONMENT};

    /**
     * Shape decides the action: one frame with one entry, e.g. just a name, or two entries where
     * the LU parameter names a known LU, is a read; any other shape is a write. A name with a
     * value, whose LU is missing or resolves to null, therefore goes to setMultiple.
     */
    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.SET> args) {
        List<StatementParamsFrame<CommandDefinition.SET>> params = args.params();

        if (params.isEmpty()) {
            return showAllSets(session);
        }
        final LUType lu = params.get(0).string(CommandDefinition.SET.LU) == null ? null :
                Fabric.getTypeByName(params.get(0).string(CommandDefinition.SET.LU));

        if (params.size() == 1 && (
                (params.get(0).size() == 1) ||
                        (params.get(0).size() == 2 && lu != null))) {
            return showSingleSet(params.get(0).string(CommandDefinition.SET.NAME), lu, session);
        }

        return setMultiple(params, session);
    }

    private static boolean canShowGlobals(FabricSession session) {
        return PermissionVerifier.verifyUserPermissions(session, PermissionActions.SET_READ);
    }

    /**
     * Frames are applied in order and the count reported is the number of frames; if one throws,
     * the earlier ones stay applied and the rest are not run.
     */
    private FabricResult setMultiple(List<StatementParamsFrame<CommandDefinition.SET>> params, FabricSession session) {
        params.forEach(item -> setSingle(session, item));
        return FabricResult.rowsAffected(params.size());
    }

    /**
     * OUTPUT is matched case-insensitively and handled from the whole frame, since it needs the
     * file and format parameters rather than a single value.
     */
    public static void setSingle(FabricSession session, StatementParamsFrame<CommandDefinition.SET> map) {
        String value = map.string(CommandDefinition.SET.VALUE);
        String name = map.string(CommandDefinition.SET.NAME);
        String lu = map.string(CommandDefinition.SET.LU);

        if (Options.OUTPUT.name().equalsIgnoreCase(name)) {
            setOutput(session, map);
        } else {
            setSingle(session, name, value, lu);
        }
    }

    /**
     * Order of checks: an empty, non-null value removes the key; otherwise a known option without
     * an LU goes to its handler; everything else, including a known option name with an LU, is
     * stored as a plain scoped key.
     */
    public static void setSingle(FabricSession session, String name, String value, String lu) {
        Options option = Options.parse(name);
        if (value != null && value.isEmpty()) {
            //if value is empty then remove sets
            name = Util.isEmpty(lu) ? name : lu + "." + name;
            session.scope().remove(name);
        } else if (Objects.nonNull(option) && Util.isEmpty(lu)) {
            // The option's validator, when present, sees the value before any handler, so a
            // rejected value changes nothing.
            option.validator().ifPresent(v -> v.accept(value));
            switch (option) {
                case ENVIRONMENT:
                    setEnvironment(session, value);
                    break;
                case LOG_ID:
                    LogIdUtil.setLogId(value);
                    session.scope().put(option.name(), value);
                    break;
                case INSTANCE_TTL:
                    setTTLValue(session, value);
                    break;
                case ASYNC_TRX:
                    setAsync(session, value);
                    break;
                case COMMON_LOCAL_TRX:
                    setCommonLocalTrx(session, value);
                    break;
                case FROM:
                    session.updateSession(value, false);
                    break;
                case ADDITIONAL_PERMISSIONS:
                    session.elevateToPermissions(value);
                    break;
                case DB_PROXY:
                    // setSingle declares no checked exceptions, so the SQLException-throwing proxy
                    // helpers are passed through Util.rte as WrapProcedure lambdas.
                    Util.rte((Util.WrapProcedure) () -> dbInterfaceProxy(session, value));
                    break;
                case SYSTEM_DB_PROXY:
                    Util.rte((Util.WrapProcedure) () -> systemDbProxy(session, value));
                    break;
                case CDC_PUBLISH:
                    // Refused whenever the configured CDC publish mode is OFF in any case;
                    // otherwise the value is stored like a plain option.
                    if ("OFF".equalsIgnoreCase(CdcConfig.INSTANCE.CDC_PUBLISH_MODE)) {
                        throw new IllegalStateException("CDC is disabled. You should enable it in config.ini");
                    }
                    session.scope().put(option.name(), value);
                    break;
                case CLUSTER_DISTRIBUTE_AFFINITY:
                    // No break follows, so after the caller is shown to hold some permission other
                    // than ALL_WS the value falls into default and is stored.
                    PermissionVerifier.assertAnyPermission(session,
                            Arrays.stream(PermissionActions.values())
                            .filter(p -> p != PermissionActions.ALL_WS)
                            .toList()
                            .toArray(PermissionActions[]::new));
                default:
                    session.scope().put(option.name(), value);
                    break;
            }
        } else {
            // The global check receives the key and LU separately; e.g. name "Cust.X" with no LU
            // is checked as key X of LU Cust but stored under "Cust.X" as given.
            String[] result = splitInCaseOfDot(name, lu);
            SessionLevelGlobalsUtil.validateGlobalChangeOnSet(result[1], result[0], session);
            name = Util.isEmpty(lu) ? name : lu + "." + name;
            session.scope().put(name, value);
        }
    }

    /**
     * Returns {lu, key}. With a null LU and a dot after the first character, only the first two
     * parts are kept, so "A.B.C" gives {A, B}; a leading dot or no dot gives {null, key}. A
     * non-null LU, even an empty one, is returned unchanged.
     */
    private static String[] splitInCaseOfDot(String key, String luName) {
        if (luName == null) {
            //check if the key consists luName
            int dot = key.indexOf(".");
            if (dot > 0) {
                String[] parts = key.split("\\.");
                return new String[]{parts[0], parts[1]};
            } else {
                return new String[]{null, key};
            }
        } else {
            return new String[]{luName, key};
        }
    }

    /**
     * Checks run in order: permission, global enable flag, not already in proxy mode. Because the
     * already-on case throws first, a value of "off" here means the session is not in proxy mode.
     */
    private static void dbInterfaceProxy(FabricSession session, String value) throws SQLException {
        PermissionVerifier.assertPermission(session, PermissionActions.DB_INTERFACE_PROXY);
        if (!GlobalProperties.getInstance().ENABLE_DB_INTERFACE_PROXY) {
            throw new IllegalArgumentException("Db interface proxy mode is disabled");
        }
        if (session.isDbIfaceProxyOn()) {
            throw new IllegalStateException("Db interface proxy already on");
        }
        if (value.equalsIgnoreCase("off")) {
            throw new IllegalArgumentException("You are not in db interface proxy mode");
        }

        session.enterDbIfaceProxyMode(value);
    }

    private static void systemDbProxy(FabricSession session, String value) throws SQLException {
        PermissionVerifier.assertPermission(session, PermissionActions.SYSTEM_DB_PROXY);
        if (!GlobalProperties.getInstance().ENABLE_SYSTEM_DB_PROXY) {
            throw new IllegalArgumentException("System proxy mode is disabled");
        }

        // Once the session is in system proxy mode any value is accepted and nothing changes;
        // before that only a value ParamConvertor treats as true enters the mode.
        if (!session.isSystemDbProxy()) {
            if (!ParamConvertor.toBool(value))
                throw new IllegalArgumentException("You are not in system db proxy mode");
            session.enterSystemDbProxyMode();
        }
    }

    private static void setCommonLocalTrx(FabricSession session, String value) {
        // Inside an explicit transaction the setting is fixed once any LU or common table has
        // joined it; in auto-commit mode it can always change.
        if (!session.getAutoCommit()) {
            if (!session.transaction().lusInTrx().isEmpty() || !session.transaction().commonTablesInTrx().isEmpty()) {
                throw new IllegalStateException("Can't set 'COMMON_LOCAL_TRX' after transaction already started");
            }
        }
        // Stored as a Boolean rather than the raw string; anything other than "true" in any case
        // becomes false.
        session.scope().put("COMMON_LOCAL_TRX", Boolean.parseBoolean(value));
    }

    private static void setAsync(FabricSession session, String value) {
        // The raw string is kept in scope for display, while the session flag uses the parsed
        // boolean.
        session.setAsync(Boolean.parseBoolean(value));
        session.scope().put(Options.ASYNC_TRX.name(), value);
    }

    /**
     * If no LU is given and nothing is found, a dotted key is retried with its prefix as the LU
     * name, e.g. "Cust.X" reads X of LU Cust. The answer is always one row in a single "value"
     * column, possibly null.
     */
    public static FabricResult showSingleSet(String key, LUType lu, FabricSession session) {
        String data = readSingleValue(key, lu, session);
        if (lu == null && Util.isEmpty(data)) {//check in luName
            int dot = key.indexOf(".");
            if (dot > 0) {
                String[] parts = key.split("\\.");
                LUType luType = Fabric.getTypeByName(parts[0]);
                data = readSingleValue(parts[1], luType, session);
            }
        }
        List<Object[]> list = new ArrayList<>(1);
        list.add(new Object[]{data});
        return FabricResult.simple(new String[]{"value"}, new Type[]{String.class}, list);
    }

    private static String readSingleValue(String key, LUType lu, FabricSession session) {
        // The scope is checked for the LU-prefixed key, but the fallback through getValue uses the
        // bare key.
        String fullKey = lu == null ? key : lu.luName + "." + key;
        String sessionVal = session.scope().contains(fullKey) ? session.scope().string(fullKey) : getValue(session, key);
        // For names that are not Options, a differing global or session-level global value
        // replaces the session value only for users with set-read permission; others keep the
        // session value and a warning is logged.
        if (Options.parse(fullKey) == null) {
            String sessionOrGlobalVal = SessionLevelGlobalsUtil.readFromGlobalOrSessionValue(key, lu, session);
            if (!Objects.equals(sessionVal, sessionOrGlobalVal)) {
                if (canShowGlobals(session)) {
                    sessionVal = sessionOrGlobalVal;
                } else {
                    log.warn("No privileges to read this global");
                }
            }
        }
        return sessionVal;
    }

    private FabricResult showAllSets(FabricSession session) {
        List<Object[]> result = new ArrayList<>();
        // Keys are upper-cased into a set, so "env" and "ENV" collapse into one listed key.
        Set<String> keys = session.scope().map()
                .keySet()
                .stream()
                .map(String::toUpperCase)
                .collect(Collectors.toSet());

        Arrays.stream(optionsToShow).forEach(key -> keys.add(key.name()));
        keys.stream().sorted().forEach(k -> {
            String val = getValue(session, k);
            if (!Util.isEmpty(val)) {
                result.add(new Object[]{k, val});
            }
        });
        // Global rows are added only with set-read permission, and the final sort by key
        // interleaves them with the session rows.
        if (canShowGlobals(session)) {
            result.addAll(SessionLevelGlobalsUtil.globalStatus(session));
        }
        result.sort(Comparator.comparing(arr -> (String) arr[0]));
        return FabricResult.simple(new String[]{"key", "value"}, new Type[]{String.class, String.class}, result);
    }

    /**
     * The scope value wins; otherwise a known option yields its computed or default value, and an
     * unknown key yields null.
     */
    private static String getValue(FabricSession session, String key) {
        if (session.scope().contains(key)) {
            return session.scope().string(key);
        }

        var option = Options.parse(key);
        if (Objects.nonNull(option)) {
            return getOptionValue(session, option);
        }

        return null;
    }

    private static String getOptionValue(FabricSession session, Options option) {
        switch (Objects.requireNonNull(option)) {
            case ENVIRONMENT:
                return session.environment();
            case OUTPUT:
                Object output = session.scope().object(Options.OUTPUT.name(), OutputArgs.class);
                return output != null ? String.valueOf(output) : null;
            case SCOPE:
                final String attached = session.attached().entrySet().stream()
                    .map(entry -> entry.getKey() + "." + entry.getValue())
                    .collect(Collectors.joining(", "));
                // Attached entries render as "key.value" joined by ", ", e.g. {A=1, B=2} gives
                // "A.1, B.2"; none gives the literal "empty".
                return attached.isEmpty() ? "empty" : attached;
            case DEFAULT:
                // Reading DEFAULT resets the session as a side effect, so showing DEFAULT through
                // showSingleSet clears the session and returns this message.
                session.reset();
                return "Fabric Session was reset";
            case USERNAME:
                return session.authName();
            case USER_ROLES:
                // Null roles are treated as an empty set and give "".
                return String.join(",", Optional.ofNullable(session.getUser().roles()).orElse(Collections.emptySet()));
            default:
                // An option without a default supplier reads as "", which showAllSets then skips
                // as empty.
                return option.defaultSupplier().map(Supplier::get).orElse("");
        }
    }

    public static void setOutput(FabricSession session, StatementParamsFrame<CommandDefinition.SET> map) {
        // The permission check runs before anything else, so even a no-op or a switch back to
        // stdout needs it.
        PermissionVerifier.assertPermission(session, PermissionActions.ALL);
        String file = map.string(CommandDefinition.SET.FILE_NAME);
        if (file == null) {
            return;
        }

        // "stdout" in any case removes the stored output settings instead of storing a file named
        // stdout.
        if (file.equalsIgnoreCase("stdout")) {
            session.scope().remove(Options.OUTPUT.name());
            return;
        }

        // A fresh OutputArgs replaces any earlier one, so settings left out of this call fall back
        // to the defaults of a new OutputArgs rather than keeping earlier values.
        OutputArgs outArgs = new OutputArgs();
        outArgs.setFile(file);

        String delimiter = map.string(CommandDefinition.SET.DELIMITER);
        // Only the first character is used, so a delimiter of "||" becomes '|'; the same applies
        // to the quote character below.
        if (!Util.isEmpty(delimiter))
            outArgs.setDelimiterChar(delimiter.charAt(0));

        String nullStr = map.string(CommandDefinition.SET.NULL_STR);
        if (!Util.isEmpty(nullStr))
            outArgs.setNullStr(nullStr);

        String header = map.string(CommandDefinition.SET.HEADER);
        // Boolean flags here use Boolean.parseBoolean, so any text other than "true" in any case
        // sets them false.
        if (!Util.isEmpty(header))
            outArgs.setHeader(Boolean.parseBoolean(header));

        String quote = map.string(CommandDefinition.SET.QUOTA);
        if (!Util.isEmpty(quote))
            outArgs.setQuoteChar(quote.charAt(0));

        String forceQuote = map.string(CommandDefinition.SET.FORCE_QUOTE);
        if (!Util.isEmpty(forceQuote))
            outArgs.setForceQuote(Boolean.parseBoolean(forceQuote));

        String encoding = map.string(CommandDefinition.SET.ENCODING);
        if (!Util.isEmpty(encoding))
            outArgs.setEncodingName(encoding);

        String lineTerminator = map.string(CommandDefinition.SET.LINE_TERMINATOR);
        if (!Util.isEmpty(lineTerminator))
            outArgs.setLineTerminator(lineTerminator);

        String append = map.string(CommandDefinition.SET.APPEND);
        if (!Util.isEmpty(append))
            outArgs.setAppend(Boolean.parseBoolean(append));

        session.scope().put(Options.OUTPUT.name(), outArgs);
    }

    public static void setEnvironment(FabricSession session, String environmentName) {
        // Internal users skip the permission check; others need either the session or the global
        // environment permission.
        if (!session.getUser().isInternal()) {
            PermissionVerifier.assertAnyPermission(session, PermissionActions.SET_ENVIRONMENT, PermissionActions.SET_GLOBAL_ENVIRONMENT);
        }
        // A null or empty name is stored without the existence check.
        if (!Util.isEmpty(environmentName)) {
            InterfacesManager.getInstance().checkEnvironmentExists(environmentName, true);
        }
        session.scope().put(Options.ENVIRONMENT.name(), environmentName);
    }

    private static void setTTLValue(FabricSession session, String value) {
        // Empty strings never reach here, because setSingle turns them into a removal.
        if (Util.isEmpty(value)) {
            throw new IllegalArgumentException("INSTANCE_TTL can't be empty");
        }
        // isNumeric accepts digits only, so "-5" and "1.5" are rejected; the value is stored as
        // the original string.
        if (!StringUtils.isNumeric(value)) {
            throw new IllegalArgumentException("INSTANCE_TTL value should contain digits only");
        }
        session.scope().put(Options.INSTANCE_TTL.name(), value);
    }

    /**
     * No command-level permission is needed; checks happen per option inside the set handlers.
     */
    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }

    @Override
    public ResultSetMetaData resultMetadata(ParserPreparedStatement<CommandDefinition.SET> statement) {
        // A statement with no parameters maps to the listing metadata and one with a single
        // parameter to the single "value" column; any other size returns null.
        if(statement.isEmpty())
            return new FabricResultSetMetaData(columns, types);
        else if(statement.size() == 1) {
            return new FabricResultSetMetaData(new String[]{"value"}, new Type[]{String.class});
        }
        return null;
    }
}
