package com.jaltenor.cdbms.shared;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.fabricdb.metadata.Column;
import com.jaltenor.fabric.fabricdb.metadata.Index;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.fabricdb.metadata.Table;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Node;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import static com.jaltenor.fabric.session.common.Utils.K2_REF;
import static com.jaltenor.fabric.session.common.Utils.K2_WS;

/**
 * Helpers of the server runtime: the kinds of LU and schema names, and small string, XML and
 * file helpers.
 */
public final class Utils {

    /**
     * True when the micro-DB engine keeps every instance in one shared database.
     */
    public static boolean isFdbOne;

    private Utils() {
    }

    /**
     * The project folder given by the system property "projectDir" (a debug run from a project
     * folder), when set.
     */
    public static Optional<String> projectDir() {
        return Optional.ofNullable(System.getProperty("projectDir")).filter(s -> !s.isEmpty());
    }

    /**
     * True for the reference LU "k2_ref" and for the common-area schemas it declares.
     */
    public static boolean isReference(String name) {
        if (name == null) return false;
        if (K2_REF.equalsIgnoreCase(name)) return true;
        return Fabric.tryGetRefType()
                .map(ref -> ref.refSchemas.stream().anyMatch(name::equalsIgnoreCase))
                .orElse(false);
    }

    /**
     * True for the web-service LU "k2_ws".
     */
    public static boolean isWS(String name) {
        return K2_WS.equalsIgnoreCase(name);
    }

    /**
     * Schemas that are not LUs of their own: the reference schemas. They are set up without an
     * LU lookup.
     */
    public static boolean isSpecialSchema(String name) {
        return isReference(name);
    }

    /**
     * The LU types that are not business LUs: "k2_ref" and "k2_ws".
     */
    public static Collection<String> getSpecialLuTypes() {
        return List.of(K2_REF, K2_WS);
    }

    /**
     * Tables kept by the server itself in every micro-DB ("_k2_..." and SQLite's "sqlite_...").
     */
    public static boolean isSystemTable(String tableName) {
        if (tableName == null) return false;
        String t = tableName.toLowerCase(Locale.ROOT);
        return t.startsWith("_k2_") || t.startsWith("sqlite_");
    }

    /**
     * The schema an LU's micro-DB is attached under: the LU name.
     */
    public static String getSchemaName(String luName) {
        return luName;
    }

    /**
     * The LU owning a schema: "k2_ref" for reference schemas, otherwise the schema name itself.
     */
    public static String getLuNameFromSchema(String schema) {
        return isReference(schema) ? K2_REF : schema;
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Null or only blanks.
     */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Removes one pair of matching surrounding quotes, single or double: "'a b'" gives "a b".
     */
    public static String removeSurroundingQuotes(String s) {
        if (s == null || s.length() < 2) return s;
        char first = s.charAt(0);
        if ((first == '\'' || first == '"') && s.charAt(s.length() - 1) == first) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Joins the items of an array or an iterable with a separator; any other value is given as
     * its string form and null as "".
     */
    public static String implode(Object values, String separator) {
        if (values == null) return "";
        if (values instanceof Object[] array) {
            return Arrays.stream(array).map(String::valueOf).collect(Collectors.joining(separator));
        }
        if (values instanceof Iterable<?> iterable) {
            return StreamSupport.stream(iterable.spliterator(), false).map(String::valueOf).collect(Collectors.joining(separator));
        }
        return String.valueOf(values);
    }

    /**
     * The full stack trace of a throwable, as printed.
     */
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            t.printStackTrace(pw);
        }
        return sw.toString();
    }

    public static String readFileContent(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * The XML text of a DOM node, e.g. a whole document.
     */
    public static String convertXmlNodeToString(Node node) throws TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        Transformer transformer = factory.newTransformer();
        StringWriter sw = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(sw));
        return sw.toString();
    }

    /**
     * True when the schema of the newly deployed LU type differs from the previous one (null when
     * first deployed).
     */
    public static boolean checkSchemaChanged(LUType deployed, LUType previous) {
        return previous == null || !describe(deployed).equals(describe(previous));
    }

    /** The schema of an LU as text: each table's columns (name, type, size, not null, key, default) and the indexes. */
    private static String describe(LUType lu) {
        StringBuilder b = new StringBuilder();
        for (Schema schema : lu.schemas()) {
            b.append(schema.name).append('\n');
            for (Table t : schema.tables) {
                b.append(t.name).append(':');
                for (Column c : t.columns) {
                    b.append(' ').append(String.join("/", c.name, c.type.name(), String.valueOf(c.size), String.valueOf(c.notNull),
                            String.valueOf(c.primaryKey), String.valueOf(c.defaultValue)));
                }
                b.append('\n');
            }
            for (Index i : schema.indices) {
                b.append(i.name).append(' ').append(i.tableName).append(' ').append(i.unique).append(':');
                Arrays.stream(i.columns).forEach(c -> b.append(' ').append(c.name).append(c.ascending ? "" : " desc"));
                b.append('\n');
            }
        }
        return b.toString();
    }

    /**
     * The system DB keyspace holding an LU's own tables: the LU name in lower case, with the
     * cluster's keyspace suffix like the server's own keyspaces.
     */
    public static String keySpaceFromLuName(String luName) {
        return luName.toLowerCase() + ClusterUtil.getKeyspaceSuffix();
    }

    /**
     * Replaces the global placeholders in a source query with their values for the session and
     * LU.
     */
    public static String replacePlaceholders(String sql, Session session, LUType luType) {
        if (sql == null) {
            return null;
        }
        FabricSession fabricSession = session == null ? null : com.jaltenor.fabric.common.Util.rte(() -> session.unwrap(FabricSession.class));
        return com.jaltenor.fabric.common.Util.dynamicString(sql, true, name -> {
            String value = fabricSession == null ? null : SessionLevelGlobalsUtil.readFromGlobalOrSessionValue(name, luType, fabricSession);
            // an unknown placeholder is kept as written
            return value == null ? "${" + name + "}" : value;
        });
    }
}
