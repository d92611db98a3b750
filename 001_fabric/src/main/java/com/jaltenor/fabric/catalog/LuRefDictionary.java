/*
 * Reference-schema variant of LuDictionary. It runs on the shared k2_ref type but reports the
 * reference schema name as its unit name and id, and explores only tables whose schema name equals
 * that name exactly.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.fabric.catalog.Util.NodeDictionaryUpdater;

import java.util.List;

public class LuRefDictionary extends LuDictionary {
    final String schema;

    LuRefDictionary(LUType lu, List<LudbObject> tables, ProjectDictionary project, NodeDictionaryUpdater dictionaryUpdater, String schema) {
        super(lu, tables, project, dictionaryUpdater);
        this.schema = schema;
    }

    @Override
    public String luName() {
        return schema;
    }

    @Override
    public List<LudbObject> getTables() {
        return tables.stream().filter(obj -> obj.schemaName.equals(schema)).toList();
    }
}
