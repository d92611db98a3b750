/*
 * Shared constants and helpers for catalog ids and links: property key names, a callback that
 * writes dictionary nodes, encoding of ids from typed tokens, DataLink factories, and flattening
 * of SQL whitespace.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.fabric.catalog.model.DataLink;
import com.jaltenor.fabric.catalog.model.DataNode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class Util {
    private static final String ID_DELIMITER = ".";
    private static final String TOKEN_DELIMITER = ":";
    public static final String INITIATOR = "initiator";
    public static final String POPULATION = "population";
    public static final String SOURCE_OBJECT = "source_object";
    public static final String SCHEMA_NODE_PROPERTY = "schema";
    public static final String TABLE_NODE_PROPERTY = "table";
    public static final String INPUT_KEY_PROPERTY = "INPUT_KEY";

    private Util() {
    }

    @FunctionalInterface
    public interface NodeDictionaryUpdater {
        void write(DataNode... nodes);
    }

    public static final class IdToken {
        private final String type;
        private final String name;

        private IdToken(String type, String name) {
            this.type = type;
            this.name = name;
        }

        /**
         * A token takes part in an id only when both its type and its name pass the common isEmpty
         * check.
         */
        public boolean isNotEmpty() {
            return !com.jaltenor.fabric.common.Util.isEmpty(type) && !com.jaltenor.fabric.common.Util.isEmpty(name);
        }

        public static IdToken of(String type, String name) {
            return new IdToken(type, name);
        }
    }

    /**
     * Gives the optional prefix and a dot, then the kept tokens as type:name joined by dots. For
     * example, prefix p with tokens (TABLE, T) and (SCHEMA, S) gives p.SCHEMA... in token order,
     * i.e. p.TABLE:T.SCHEMA:S.
     */
    public static String encodeId(String prefix, List<IdToken> tokens) {
        String p = com.jaltenor.fabric.common.Util.isEmpty(prefix) ? "" : prefix + ID_DELIMITER;

        return p + tokens.stream().filter(IdToken::isNotEmpty).map(it -> it.type + TOKEN_DELIMITER + it.name).collect(Collectors.joining(ID_DELIMITER));
    }

    public static DataLink link(LinkTypes type, Id toNode) {
        return link(type, toNode, null);
    }

    /**
     * props may be null, since the two-argument overload passes null.
     */
    public static DataLink link(LinkTypes type, Id toNode, Map<String, Property> props) {
        return new DataLink(type, toNode, props);
    }

    /**
     * Replaces each carriage return, newline and tab with one space, so a CRLF becomes two spaces.
     * A null sql throws.
     */
    public static String fixSql(String sql) {
        return sql.replaceAll("[\r\n\t]", " ");
    }
}
