/*
 * Answers POST lookups against a table fetched by name from MTables, filtered by a key map or
 * unfiltered when the key is empty. It returns either the distinct values of one column or the
 * distinct whole rows as maps. getFeatures builds the lookup options: unknown key columns are
 * always allowed, and case-insensitive matching is added on request.
 */
package com.jaltenor.fabric.session.managedbean;

import com.jaltenor.fabric.api.BaseMB;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.mtable.MTable;
import com.jaltenor.fabric.common.mtable.MTables;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class MTableMB extends BaseMB.SimpleMb {

    @Endpoint.webService(verb = Endpoint.MethodType.POST)
    public Collection<? extends Object> columnByKey(
            @Endpoint.param(name = "mtableName", required = true, description = "Mtable name") String mtableName,
            @Endpoint.param(name = "key", required = true, description = "A map representing the key/values of the search") Map<String, Object> key,
            @Endpoint.param(name = "column", description = "Requested column search") String column,
            @Endpoint.param(name = "caseInsensitive", description = "Perform case-insensitive index and search") boolean caseInsensitive) {

        MTable mTable = MTables.get(mtableName);
        MTable.Feature[] f = getFeatures(caseInsensitive);

        // Assigned only on the path that iterates all rows for a single column, which is the row
        // source closed in the finally block. On every other path it stays null when handed to
        // safeClose.
        MTable.AllRows<Object[]> allRows = null;
        try {
            if (!Util.isEmpty(column)) {
                Iterator<Object[]> rows;
                if (Util.isEmpty(key)) {
                    allRows = mTable.allRows();
                    rows = allRows.iterator();
                } else {
                    rows = mTable.rowsByKey(key, f).iterator();
                }

                // The column is matched exactly with List.indexOf, after the row source has been
                // opened. An unknown column throws IllegalArgumentException, and the finally block
                // still closes allRows.
                int columnIndex = mTable.columns().indexOf(column);
                if (columnIndex == -1) {
                    throw new IllegalArgumentException(String.format("Requested column '%s' is not part of the Mtable", column));
                }

                // LinkedHashSet drops repeated values but keeps first-seen order, so column values
                // a, b, a give [a, b].
                Set<Object> res = new LinkedHashSet<>();
                rows.forEachRemaining(e -> res.add(e[columnIndex]));
                return res;
            } else {
                // Whole rows are deduplicated by map equality, in the same order-preserving way.
                Set<Map<String, Object>> res = new LinkedHashSet<>();
                if (Util.isEmpty(key)) {
                    mTable.allMaps().forEach(r -> res.add(r));
                } else {
                    res.addAll(mTable.mapsByKey(key, f));
                }
                return res;
            }
        } finally {
            Util.safeClose(allRows);
        }
    }

    @NotNull
    private MTable.Feature[] getFeatures(boolean caseInsensitive) {
        MTable.Feature[] f;
        if (caseInsensitive) {
            f = new MTable.Feature[]{MTable.Feature.allowUnknownColumnsInKey, MTable.Feature.caseInsensitive};
        } else {
            f = new MTable.Feature[]{MTable.Feature.allowUnknownColumnsInKey};
        }
        return f;
    }

    @Override
    protected String[] tags() {
        return new String[]{"fabric"};
    }

}
