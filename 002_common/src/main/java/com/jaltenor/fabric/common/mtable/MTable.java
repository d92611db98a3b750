package com.jaltenor.fabric.common.mtable;

import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public interface MTable {
    // Row set to close once iteration is done; close() is redeclared without a checked exception.
    interface AllRows<T> extends Iterable<T>, AutoCloseable {
        void close();
    }

    // Features can be combined in one lookup; MTableImp maps each to a bit by ordinal, and only
    // five bits exist.
    enum Feature {
        /** rowsByKey / mapsByKey / rowByKey / mapByKey are based on column(s), which might have different
         case (lower / upper) on the key, than the stored map / row. With this flag, string key values
         are matched regardless of their case. */
        caseInsensitive,

        /** rowsByKey / mapsByKey / rowByKey / mapByKey are based on column(s) which might not exist on
         the map / row currently stored. This flag makes such unknown columns be ignored in the
         search key, otherwise an exception is thrown upon an unknown key column. */
        allowUnknownColumnsInKey
    }

    List<String> columns();


    // An empty result is an empty list; rowByKey and mapByKey return null when nothing matches.
    List<Object[]> rowsByKey(Map<String, Object> key, Feature...features);

    Object[] rowByKey(Map<String, Object> key, Feature... features);

    List<Map<String, Object>> mapsByKey(Map<String, Object> key, Feature...features);

    Map<String, Object> mapByKey(Map<String, Object> key, Feature... features);

    Map<String, Object> randomMap();

    Object[] randomRow();

    AllRows<Object[]> allRows();

    AllRows<Map<String, Object>> allMaps();

    String getName();

    Object moreInfo();

    long size();

    int columnPosition(String columnName);
}
