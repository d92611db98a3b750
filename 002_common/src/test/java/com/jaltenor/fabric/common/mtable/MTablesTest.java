/*
 * Tests MTables, a registry of named in-memory tables, and key lookups on an MTable. table()
 * registers a four-row country table under a fixed name, and tearDown removes it after each test,
 * so every test creates it again under the same name. A key is a map from column to value:
 * rowsByKey returns all matching rows, while rowByKey and mapByKey return one row, as an array or
 * as a map keyed by column. Feature flags change how the key is matched.
 */
package com.jaltenor.fabric.common.mtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MTablesTest {
    /**
     * The registry is shared across tests by name, so this name is removed after each test.
     */
    private static final String NAME = "mtables-test-countries";

    private static MTable table() {
        MTables.create(NAME, new String[]{"code", "name", "region"}, List.of(
                new Object[]{"US", "United States", "AM"},
                new Object[]{"CA", "Canada", "AM"},
                new Object[]{"FR", "France", "EU"},
                new Object[]{"XX", null, "EU"}));
        return MTables.get(NAME);
    }

    @AfterEach
    void tearDown() {
        MTables.remove(NAME);
    }

    @Test
    void lookupByKeyReturnsMatchingRowsAndMaps() {
        MTable t = table();
        List<Object[]> am = t.rowsByKey(Map.of("region", "AM"));
        assertEquals(2, am.size());
        assertEquals("Canada", t.mapByKey(Map.of("code", "CA")).get("name"));

        Map<String, Object> both = new LinkedHashMap<>();
        both.put("region", "EU");
        both.put("code", "FR");
        // Both key columns must match: region EU alone would also find XX.
        assertEquals("France", t.rowByKey(both)[1]);
        assertTrue(t.rowsByKey(Map.of("code", "ZZ")).isEmpty());
        // When nothing matches, rowsByKey returns an empty list and mapByKey returns null.
        assertNull(t.mapByKey(Map.of("code", "ZZ")));
    }

    @Test
    void caseInsensitiveMatchesOnlyWhenRequested() {
        MTable t = table();
        // Matching is exact by default, so a lowercase "fr" finds nothing until caseInsensitive is
        // passed.
        assertTrue(t.rowsByKey(Map.of("code", "fr")).isEmpty());
        assertEquals("France", t.mapByKey(Map.of("code", "fr"), MTable.Feature.caseInsensitive).get("name"));
    }

    @Test
    void nullKeyDiffersFromTheStringNull() {
        MTable t = table();
        Map<String, Object> nullName = new HashMap<>();
        nullName.put("name", null);
        // A null key value matches the row whose name is null; Map.of cannot hold null, so a
        // HashMap is used here.
        assertEquals("XX", t.rowByKey(nullName)[0]);
        assertTrue(t.rowsByKey(Map.of("name", "null")).isEmpty());
    }

    @Test
    void unknownKeyColumnFailsUnlessAllowed() {
        MTable t = table();
        Map<String, Object> key = new LinkedHashMap<>();
        key.put("code", "US");
        key.put("nope", 1);
        // An unknown key column throws unless allowUnknownColumnsInKey is set, in which case it is
        // ignored. A key made only of unknown columns still throws.
        assertThrows(IllegalArgumentException.class, () -> t.rowsByKey(key));
        assertEquals("United States", t.rowByKey(key, MTable.Feature.allowUnknownColumnsInKey)[1]);
        assertThrows(IllegalArgumentException.class,
                () -> t.rowsByKey(Map.of("nope", 1), MTable.Feature.allowUnknownColumnsInKey));
        assertThrows(IllegalArgumentException.class, () -> MTables.get("no-such-table"));
        // A table with no columns is refused.
        assertThrows(IllegalArgumentException.class, () -> MTables.create(NAME, new String[0], List.of()));
    }

    @Test
    void allRowsHandsOutCopies() {
        MTable t = table();
        try (MTable.AllRows<Object[]> rows = t.allRows()) {
            // allRows hands out copies, so writing into them leaves the table's rows unchanged.
            rows.forEach(r -> r[0] = "changed");
        }
        assertEquals(Arrays.asList("US", "United States", "AM"), Arrays.asList(t.rowByKey(Map.of("code", "US"))));
    }
}
