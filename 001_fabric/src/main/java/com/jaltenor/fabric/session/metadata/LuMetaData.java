/*
 * Models the metadata of one LU type's tables as a map from table name to table details, which
 * Jackson can write as XML under a Tables root. Each table entry carries its columns, its keys,
 * and its incoming and outgoing links, in the shapes LuMetaDataBuilder produces.
 */
package com.jaltenor.fabric.session.metadata;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@JacksonXmlRootElement(localName = "Tables")
public class LuMetaData extends TreeMap<String, LuMetaData.TableMetData> {

    public LuMetaData(Map<String, TableMetData> tables) {
        // Case-insensitive ordering lets get("customer") find a "CUSTOMER" entry. Keys that differ
        // only by case collapse into one entry, which keeps the first key put and the last value.
        super(String.CASE_INSENSITIVE_ORDER);
        this.putAll(tables);
    }

    @JacksonXmlRootElement
    public static class TableMetData {
        @JacksonXmlProperty(localName = "Columns")
        Map<String, String> columns;
        @JacksonXmlElementWrapper(localName = "Keys")
        @JacksonXmlProperty(localName = "Key")
        List<Key> keys;
        /**
         * Maps "in" and "out" to lists of link maps, whose "from" and "to" entries hold attributes
         * such as table, column and population. A null map is left out of the output.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JacksonXmlProperty(localName = "Links")
        Map<String, List<Map<String, Map<String, String>>>> links;

        public TableMetData(Map<String, String> columns, List<Key> keys, Map<String, List<Map<String, Map<String, String>>>> links) {
            this.columns = columns;
            this.keys = keys;
            this.links = links;
        }

        public Map<String, String> getColumns() {
            return columns;
        }

        public List<Key> getKeys() {
            return keys;
        }

        public Map<String, List<Map<String, Map<String, String>>>> getLinks() {
            return links;
        }
    }
    @JacksonXmlRootElement
    static class Key{
        @JacksonXmlProperty
        String type;
        @JacksonXmlProperty
        Boolean unique;
        @JacksonXmlProperty
        List<String> fields;

        public Key(String type, Boolean unique, List<String> fields) {
            this.type = type;
            this.unique = unique;
            this.fields = fields;
        }
    }


}
