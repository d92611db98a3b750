/*
 * Builds the parent rows and entity id for a population step. Parent rows come from the
 * "_K2_PARENTS_ROWS" external, or default to one empty row. Each row is then lazily combined with
 * the actor's input fields, and an input only fills a key that the row lacks or holds as null. The
 * "__iid" external is passed on as "iid".
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class PopulationArgsActor implements Actor  {

    public static final String DATA_PARAM_PARENTS_ROWS = "parent_rows";
    public static final String DATA_PARAM_ENTITY_ID = "iid";

    @Override
    public void action(Data input, Data output, Context ctx) {
        Iterable<Map<String, Object>> parents;
        if (ctx.externals().containsKey("_K2_PARENTS_ROWS")) {
            parents = (Iterable<Map<String, Object>>) ctx.externals().get("_K2_PARENTS_ROWS");
        } else {
            List<Map<String, Object>> parentRows = new ArrayList<>();
            // A single empty row means a run without parents still yields exactly one row, made up
            // only of the user inputs.
            parentRows.add(new HashMap<>());
            parents = parentRows;
        }
        output.put(DATA_PARAM_PARENTS_ROWS, mergeValues(parents, input.fields()));
        output.put(DATA_PARAM_ENTITY_ID, ctx.externals().get("__iid"));
    }

    private static Iterable<Map<String, Object>> mergeValues(Iterable<Map<String, Object>> parents, Map<String, Object> userInputs) {
        // merge parents with user scoped inputs
        // 1. filter input params from IID
        Map<String, Object> duplicateUserInput = new HashMap<>(userInputs);
        // The entity id is never copied into rows; if no other inputs remain, the parents are
        // returned as they are, without copying.
        duplicateUserInput.remove("__iid");
        if (Util.isEmpty(duplicateUserInput))
            return parents;

        Iterator<Map<String, Object>> parentsIterator = parents.iterator();
        Iterator<Map<String, Object>> mergedIterator = new Iterator<Map<String, Object>>() {
            @Override
            public boolean hasNext() {
                return parentsIterator != null && parentsIterator.hasNext();
            }

            @Override
            public Map<String, Object> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Map<String, Object> next = parentsIterator.next();
                // Each row is copied, so the parent maps are left unchanged.
                Map<String, Object> mapped = new HashMap<>(next);
                duplicateUserInput.forEach((k, v) -> {
                    // Row values win and null inputs are skipped: row {a=1, b=null} with inputs
                    // {b=2, c=null} gives {a=1, b=2}.
                    if (mapped.get(k) == null) {
                        if (v != null) {
                            mapped.put(k, v);
                        }
                    }
                });
                return mapped;
            }
        };
        // Every iterator() call returns the same single iterator, so the merged rows can be walked
        // only once.
        return () -> mergedIterator;
    }
}
