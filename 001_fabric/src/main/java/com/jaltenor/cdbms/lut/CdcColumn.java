package com.jaltenor.cdbms.lut;

import java.util.Set;

/**
 * A column indexed for change data capture: the LUDB column and the CDC mappings it is indexed
 * under.
 */
public class CdcColumn {

    private final LudbColumn fabricColumn;
    private final Set<String> mappings;

    public CdcColumn(LudbColumn fabricColumn, Set<String> mappings) {
        this.fabricColumn = fabricColumn;
        this.mappings = mappings;
    }

    public LudbColumn getFabricColumn() {
        return fabricColumn;
    }

    public Set<String> getMappings() {
        return mappings;
    }
}
