/*
 * Answers the VERSION command with a Resource/Result table, or a three-column FIPS report,
 * depending on its optional argument. boundExecute dispatches on the lowercased argument. basic
 * and details both call addAllVersions, which pulls three views of the base version string out
 * with regexes and then appends database, Java runtime and per-LU project versions. details adds
 * the version-check warnings after those rows.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.dao.LUTypeInfoDao;
import com.jaltenor.cdbms.services.version.VersionInfoChecker;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.cdbms.shared.jdbc.delegates.ConnectionDelegate;
import com.jaltenor.fabric.fips.FipsValidate;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

public class VersionInfoCommand extends SimpleFabricCommand<CommandDefinition.VERSION> {
    /**
     * Finds a non-digit followed by '-' or '_' and captures the dotted digits after it as group 2,
     * e.g. "fabric-8.1.2_45-HF3" yields "8.1.2".
     */
    private static final Pattern BASIC_VER_PATTERN = Pattern.compile("(\\D[-_])((\\d)+(\\.\\d+)*)(\\D)?");
    /**
     * Like the basic pattern, but group 2 also keeps an optional "_digits" build suffix and a "-HF
     * digits" suffix, so "fabric-8.1.2_45-HF3" yields "8.1.2_45-HF3"; any trailing text falls into
     * the last group.
     */
    private static final Pattern FULL_VER_PATTERN = Pattern.compile("(\\D+[-_])(((\\d)+(\\.\\d+)*)(_\\d+)?(-HF\\d+)?)(.*)?");
    /**
     * Group 2 is everything after the first "revision = " on the same line, e.g. "... revision =
     * abc123" yields "abc123".
     */
    private static final Pattern COMMITTED_VER_PATTERN = Pattern.compile("(.*revision = )(.*)");

    @NotNull
    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.VERSION> statementParams) throws Exception {
        StatementParamsFrame<CommandDefinition.VERSION> stmt = statementParams.first();
        String p = stmt.string(CommandDefinition.VERSION.PARAM);

        FabricResult result;
        // A null argument maps to the empty string, so it falls into the basic case; matching
        // ignores case, so "INFO" and "Details" both give the detailed table.
        switch (p == null ? "" : p.toLowerCase()) {
            case "info":
            case "details":
                result = details(session);
                break;
            case "":
            case "basic":
                result = basic(session);
                break;
            case "fips":
                result = fips();
                break;
            default:
                // Any other word is rejected rather than falling back to a default view.
                throw new SQLException(p + " is not supported");
        }
        return result;
    }

    /**
     * Builds only the common version rows; a fresh VersionInfoChecker supplies the base version
     * string on each call.
     */
    private FabricResult basic(FabricSession session) throws IOException, SQLException {

        List<Object[]> rows = new ArrayList<>();
        VersionInfoChecker versionInfoChecker = new VersionInfoChecker();

        addAllVersions(rows, session, versionInfoChecker.getBaseVersion());

        return FabricResult.simple(new String[]{"Resource", "Result"}, new Type[]{String.class, String.class}, rows);
    }

    /**
     * One row per check returned by FipsValidate.validate(), with the state rendered through
     * toString so all three columns are strings.
     */
    private FabricResult fips() throws Exception {
        return FabricResult.simple(new String[]{"Check", "Result", "FIPS"}
                , new Type[]{String.class, String.class, String.class}
                , FipsValidate.validate()
                        .stream().map(fvs -> new Object[]{fvs.getCheck(), fvs.getResult(), fvs.getState().toString()})
                        .toList());
    }

    /**
     * Same rows as basic, then one extra row for each key/value warning from validateVersion,
     * appended after the version rows so those keep their fixed leading order.
     */
    private static FabricResult details(FabricSession session) throws IOException, SQLException {
        List<Object[]> rows = new ArrayList<>();

        VersionInfoChecker versionInfoChecker = new VersionInfoChecker();
        String baseVersion = versionInfoChecker.getBaseVersion();

        addAllVersions(rows, session, baseVersion);

        versionInfoChecker.validateVersion()
                .map(warn -> new Object[]{warn.key(), warn.value()})
                .forEach(rows::add);

        return FabricResult.simple(new String[]{"Resource", "Result"}, new Type[]{String.class, String.class}, rows);
    }


    /**
     * Falls back to the whole input when the pattern is not found, so an unexpected format still
     * shows something.
     */
    static String parseBasicVersion(String baseVersion) {
        return parseVersion(BASIC_VER_PATTERN, baseVersion, baseVersion);
    }

    static String parseFullVersion(String baseVersion) {
        return parseVersion(FULL_VER_PATTERN, baseVersion, baseVersion);
    }

    /**
     * Returns the empty string, not the input, when no revision marker is present, so the commit
     * row stays blank instead of repeating the whole version text.
     */
    static String parseCommittedVersion(String baseVersion) {
        return parseVersion(COMMITTED_VER_PATTERN, baseVersion, "");
    }

    /**
     * Uses find rather than matches, so the pattern may start anywhere in the string; the first
     * match wins and only group 2 is returned.
     */
    private static String parseVersion(Pattern pattern, String baseVersion, String def) {
        Matcher m = pattern.matcher(baseVersion);
        if (m.find()) {
            return m.group(2);
        }
        return def;
    }

    /**
     * Returns one row whose Resource is the database product name and whose Result is its version,
     * both read from the metadata of the connection given by ConnectionDelegate.bottom.
     */
    private static String[] mdbVersion(FabricSession session) throws SQLException {
        Connection c = ConnectionDelegate.bottom(session.connection());
        return new String[]{c.getMetaData().getDatabaseProductName(), c.getMetaData().getDatabaseProductVersion()};
    }

    /**
     * Appends five fixed rows in this order, then one row per LU type name, sorted ignoring case.
     */
    private static void addAllVersions(List<Object[]> rows, FabricSession session, String baseVersion) throws SQLException {
        rows.add(new Object[]{"Version", parseBasicVersion(baseVersion)});
        rows.add(new Object[]{"Full Version", parseFullVersion(baseVersion)});
        rows.add(new Object[]{"Version's commit", parseCommittedVersion(baseVersion)});
        rows.add(mdbVersion(session));
        rows.add(new Object[]{"Java", Runtime.version()});

        // LU names that Fabric.tryGetTypeByName cannot resolve, or whose project version is empty,
        // add no row.
        LUTypeInfoDao.instance.listLuTypes().stream().sorted(String::compareToIgnoreCase).forEach(luName -> Fabric.tryGetTypeByName(luName).ifPresent(luType -> {
            if (!Utils.isEmptyString(luType.getProjectVersion())) {
                rows.add(new Object[]{luName, luType.getProjectVersion()});
            }
        }));
    }
}
