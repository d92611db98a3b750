/*
 * Implements MTable on top of an MTableEngine by turning column-name keys into named engine
 * indexes and raw row arrays into maps. rowsByKey is the core path: it checks key columns against
 * the column positions, joins them into an index name, asks the engine once to build that index,
 * then queries it with the key values in the same order. The map and single-result methods derive
 * from rowsByKey or from the engine's rows. Closing the table closes its engine.
 */
package com.jaltenor.fabric.common.mtable;

import com.jaltenor.fabric.common.IteratorTranslate;
import com.jaltenor.fabric.common.VirtualMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class MTableImp implements MTable, AutoCloseable {
    private  final Map<String, Integer> colPos;
    private final MTableEngine engine;
    /**
     * Index names already requested from the engine; the Boolean value is only a presence marker.
     */
    private final Map<String, Boolean> indices = new ConcurrentHashMap<>();
    private final Object moreInfo;
    private final String name;

    protected MTableImp(String[] columns, MTableEngine engine, String name, Object moreInfo) {
        colPos = VirtualMap.keyMap(() -> Arrays.stream(columns).iterator());
        this.engine = engine;
        this.moreInfo = moreInfo;
        this.name = name;
    }

    @Override
    public List<String> columns() {
        // Orders column names by their position value rather than by the map's own iteration
        // order.
        return colPos.entrySet().stream().sorted(Comparator.comparingInt(Map.Entry::getValue)).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * Returns null for an empty iterable, which is how rowByKey and mapByKey report no match.
     */
    protected static <T> T first(Iterable<T> iterable) {
        Iterator<T> i = iterable.iterator();
        return i.hasNext() ? i.next() : null;
    }

    @Override
    public List<Map<String, Object>> mapsByKey(Map<String, Object> key, Feature... features) {
        return rowsByKey(key, features).stream().map(this::rowToMap).toList();
    }

    @Override
    public Map<String, Object> mapByKey(Map<String, Object> key, Feature... features) {
        return first(mapsByKey(key, features));
    }

    /**
     * Bit values indexed by Feature ordinal, used to fold the varargs features into one flag so
     * repeated features are harmless.
     */
    private static final int[] P2 = {1, 2, 4, 8, 16};



    @Override
    public List<Object[]> rowsByKey(Map<String, Object> key, Feature... features) {
        int flag = 0;
        for (Feature feature : features)
            flag |= P2[feature.ordinal()];
        boolean caseInsensitive = (flag & P2[Feature.caseInsensitive.ordinal()]) != 0;
        boolean allowUnknownColumnsInKey = (flag & P2[Feature.allowUnknownColumnsInKey.ordinal()]) != 0;

        // k builds the index name, v the key values and keyNames the matched columns, all in the
        // key map's iteration order so values line up with index columns. Key {city, id} with
        // caseInsensitive gives "-city-id___caseInSensitive"; the same columns iterated in another
        // order give another name and thus a second index.
        StringBuilder k = new StringBuilder();
        List<Object> v = new ArrayList<>(key.size());
        List<String> keyNames = new ArrayList<>(key.size());
        for (Map.Entry<String, Object> entry : key.entrySet()) {
            String keyName = entry.getKey();
            if (colPos.get(keyName) == null) {
                if (allowUnknownColumnsInKey)
                    continue;
                else
                    throw new IllegalArgumentException("Column " + keyName + " does not exist for indexing");
            }
            k.append("-").append(keyName);
            keyNames.add(keyName);
            v.add(entry.getValue());
        }
        // Also reached when the key map is empty or every column was skipped as unknown.
        if (keyNames.isEmpty())
            throw new IllegalArgumentException("Key does not contain known columns");
        // Case-insensitive and case-sensitive lookups on the same columns get separate names,
        // since the engine builds each with different folding.
        if (caseInsensitive)
            k.append("___caseInSensitive");
        String keyName = k.toString();
        // computeIfAbsent lets each index name reach engine.createIndex once per table; later
        // lookups reuse the built index.
        indices.computeIfAbsent(keyName, kn -> {
            engine.createIndex(kn, keyNames, caseInsensitive);
            return true;
        });
        return engine.rowsByKey(keyName, v, caseInsensitive);
    }

    @Override
    public Object[] rowByKey(Map<String, Object> key, Feature... features) {
        return first(rowsByKey(key, features));
    }

    /**
     * A null row, as MTableMem returns for an empty table, stays null; otherwise the array is
     * exposed through the column positions.
     */
    private Map<String, Object> rowToMap(Object[] row) {
        if (row == null)
            return null;
        return new VirtualMap.Row<>(row, colPos);
    }

    @Override
    public Map<String, Object> randomMap() {
        return rowToMap(randomRow());
    }


    @Override
    public Object[] randomRow() {
        return engine.randomRow();
    }

    @Override
    public AllRows<Object[]> allRows() {
        return engine.allRows();
    }

    @Override
    public AllRows<Map<String, Object>> allMaps() {
        // The translated iterator reads the engine's row iterator, and closing the map view closes
        // those underlying rows.
        AllRows<Object[]> rows = allRows();
        IteratorTranslate<Map<String, Object>, Object[]> ii = new IteratorTranslate<>(rows.iterator(), this::rowToMap);
        return new AllRowsImp<>(ii, rows::close);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object moreInfo() {
        return moreInfo;
    }

    @Override
    public void close() throws Exception {
        engine.close();
    }

    @Override
    public long size() {
        return engine.size();
    }

    @Override
    public int columnPosition(String columnName) {
        // Unknown names always throw here, unlike rowsByKey, which can skip them.
        Integer pos = colPos.get(columnName);
        if (pos == null)
            throw new IllegalArgumentException("Cannot find column " + columnName);
        return pos;
    }

    public MTableEngine engine() {
        return engine;
    }
}
