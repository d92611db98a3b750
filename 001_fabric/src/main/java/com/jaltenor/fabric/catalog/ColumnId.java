/*
 * Describes one LUDB column as a catalog id whose value is the column name. explore writes a
 * COLUMN data node that is linked as contained in its table's id. The node's properties include
 * the column type, nullability, size, role, ordinal position, type class and default value, and
 * the updater persists it.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.cdbms.lut.LudbColumn;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.discovery.schema.model.Category;
import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.discovery.schema.model.types.BytesClass;
import com.jaltenor.discovery.schema.model.types.DateClass;
import com.jaltenor.discovery.schema.model.types.DateTimeClass;
import com.jaltenor.discovery.schema.model.types.IntegerClass;
import com.jaltenor.discovery.schema.model.types.RealClass;
import com.jaltenor.discovery.schema.model.types.StringClass;
import com.jaltenor.discovery.schema.model.types.TimeClass;
import com.jaltenor.fabric.catalog.model.DataNode;

import java.util.Collections;
import java.util.Optional;

import static com.jaltenor.fabric.common.Util.def;
import static com.jaltenor.fabric.common.Util.isEmpty;
import static com.jaltenor.fabric.common.Util.trimChar;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ColumnId implements Id {
    private final LudbColumn column;
    private final TableId tableId;
    private final Util.NodeDictionaryUpdater dictionaryUpdater;

    public ColumnId(LudbColumn column, TableId tableId, Util.NodeDictionaryUpdater dictionaryUpdater) {
        this.column = column;
        this.tableId = tableId;
        this.dictionaryUpdater = dictionaryUpdater;
    }

    @Override
    public String getId() {
        return column.getName();
    }

    void explore() {
        DataNode dataNode = new DataNode(this, NodeTypes.COLUMN, null, Collections.singleton(Util.link(LinkTypes.CONTAINED, tableId)));
        // Every property of this node is keyed under the prefix "field:" followed by the column
        // name.
        String idPrefix = "field:" + column.getName();
        dataNode.addProperty(idPrefix, Category.sourceDataType.name(), column.columnType, "Column type");
        dataNode.addProperty(idPrefix, Category.sqlDataType.name(), column.columnType, "Sql Column type");
        // Mandatory columns are reported as not nullable ("FALSE"), and all others as "TRUE".
        dataNode.addProperty(idPrefix, Category.sourceNullable.name(), column.isMandatory() ? "FALSE" : "TRUE", "Nullability of the field 1 or 0");
        dataNode.addProperty(idPrefix, Category.columnSize.name(), columnSize(column), "Column size in bytes");
        dataNode.addProperty(idPrefix, Category.sourceEntityType.name(), "Column", "Role");
        dataNode.addProperty(idPrefix, Category.ordinalPosition.name(), column.index, "Column ordinal position");
        dataNode.addProperty(idPrefix, Category.definedBy.name(), definedBy(), "Data type for field");
        // The default value property is added only when a non-empty default remains after cleanup.
        fixColumnDefaultValue().ifPresent(d -> dataNode.addProperty(idPrefix, "defaultValue", d, "Default value"));
        dictionaryUpdater.write(dataNode);
    }

    // Strips a leading DEFAULT keyword and surrounding quotes
    private Optional<String> fixColumnDefaultValue() {
        // The keyword is stripped only when the value starts with uppercase DEFAULT, because
        // startsWith is case-sensitive. A default without the keyword is returned only trimmed,
        // with no quote stripping. A null default becomes empty.
        String d = def(column.columnDefaultValue, "").trim();
        if (d.startsWith("DEFAULT")) {
            d = trimChar(d.substring("DEFAULT".length()).trim(), '\'');
        }
        return isEmpty(d) ? Optional.empty() : Optional.of(d);
    }

    private Object columnSize(LudbColumn column) {
        // Negative lengths are reported as 0.
        return Math.max(0, column.originalColumnDataLength);
    }

    private String definedBy() {
        String className;
        // Any column type not listed, such as "TEXT", falls back to the string class.
        switch (column.columnType) {
            case "INTEGER" -> className = IntegerClass.INTEGER.getClassName();
            case "REAL" -> className = RealClass.REAL.getClassName();
            case "DATETIME" -> className = DateTimeClass.DATETIME.getClassName();
            case "DATE" -> className = DateClass.DATE.getClassName();
            case "TIME" -> className = TimeClass.TIME.getClassName();
            case "BLOB" -> className = BytesClass.BYTES.getClassName();
            default -> className = StringClass.STRING.getClassName();
        }
        return className;
    }

    static Optional<String> columnName(String c, String lu, String table) {
        // Returns empty if the table is not found for the LU or the column key is absent from its
        // column map, because Optional.map turns a null lookup into empty.
        return TableDictionary.ludbObject(table, lu).map(LudbObject::getLudbColumnMap).map(cols -> cols.get(c)).map(LudbColumn::getName);
    }

    private static String columnNameOrFail(String column, String lu, String table) {
        // The exception message names the column as lu.table.column.
        return columnName(column, lu, table).orElseThrow(() -> new DataCatalogException(String.format("Column %s.%s.%s is not found", lu, table, column)));
    }
}
