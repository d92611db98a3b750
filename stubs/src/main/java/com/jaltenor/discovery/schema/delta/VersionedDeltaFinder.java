// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.delta;

import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.structure.SchemaModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Compares the catalog models of two versions, matching them by id. The difference is a map:
 * "added" (models only in compare), "removed" (only in base) and "updated" (in both with changed
 * property values: id, name, type and per property its "before" and "after" value, null when
 * absent).
 */
public class VersionedDeltaFinder {

    /**
     * The differences between base and compare, over all properties.
     */
    public Object calculateDifference(List<SchemaModel> base, List<SchemaModel> compare) {
        return calculateDifference(base, compare, null);
    }

    /**
     * The differences between base and compare, over the given properties only (all when null).
     */
    public Object calculateDifference(List<SchemaModel> base, List<SchemaModel> compare, List<String> propertiesToInclude) {
        Map<String, SchemaModel> before = byId(base);
        Map<String, SchemaModel> after = byId(compare);
        List<SchemaModel> added = new ArrayList<>();
        List<SchemaModel> removed = new ArrayList<>();
        List<Map<String, Object>> updated = new ArrayList<>();
        after.forEach((id, m) -> {
            if (!before.containsKey(id)) added.add(m);
        });
        before.forEach((id, b) -> {
            SchemaModel a = after.get(id);
            if (a == null) {
                removed.add(b);
                return;
            }
            Set<String> names = new LinkedHashSet<>(b.getProperties().keySet());
            names.addAll(a.getProperties().keySet());
            if (propertiesToInclude != null) names.retainAll(propertiesToInclude);
            Map<String, Object> changes = new LinkedHashMap<>();
            for (String name : names) {
                Object vb = value(b.getProperties().get(name));
                Object va = value(a.getProperties().get(name));
                if (!Objects.equals(vb, va)) {
                    Map<String, Object> change = new LinkedHashMap<>();
                    change.put("before", vb);
                    change.put("after", va);
                    changes.put(name, change);
                }
            }
            if (!changes.isEmpty()) {
                Map<String, Object> u = new LinkedHashMap<>();
                u.put("id", id);
                u.put("name", a.getName());
                u.put("type", a.getType());
                u.put("changes", changes);
                updated.add(u);
            }
        });
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("added", added);
        res.put("removed", removed);
        res.put("updated", updated);
        return res;
    }

    private static Map<String, SchemaModel> byId(List<SchemaModel> models) {
        Map<String, SchemaModel> res = new LinkedHashMap<>();
        if (models != null) models.forEach(m -> res.put(m.getId(), m));
        return res;
    }

    private static Object value(Property p) {
        return p == null ? null : p.getValue();
    }
}
