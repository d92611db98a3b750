package com.jaltenor.cdbms.finder.refactor;

import com.jaltenor.cdbms.finder.CassandraDao;
import com.jaltenor.cdbms.finder.IGetValue;
import com.jaltenor.cdbms.finder.PartitionedDeltaService;
import com.jaltenor.cdbms.finder.TableProperty;
import com.jaltenor.cdbms.finder.WriteProcedure;
import com.jaltenor.mdbf.event.DataChangeMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Processing of source rows and messages by the instance finder.
 */
public final class IidfProcessorUtils {

    private IidfProcessorUtils() {
    }

    /**
     * Writes the finder row for one source row of the table: a root table row belongs to the instance in its
     * luid column, any other row to the instance of the parent row its parent keys reference.
     */
    public static void processRowData(WriteProcedure writer, IGetValue row, TableProperty tableProperty) {
        List<Object> key = values(row, tableProperty.getPrimaryKeys());
        if (tableProperty.isRoot()) {
            Object iid = row.getValueByKey(tableProperty.getLuId());
            writer.write(tableProperty.getTableName(), key, () -> iid == null ? null : String.valueOf(iid));
            return;
        }
        TableProperty parent = tableProperty.getParentTables().values().stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("Finder table " + tableProperty.getTableName() + " has no parent table"));
        List<Object> parentKey = values(row, tableProperty.getLocalParentKeys());
        writer.write(tableProperty.getTableName(), key, () -> CassandraDao.findIid(writer.getLuName(), parent.getTableName(), parentKey));
    }

    /**
     * The row's values of the columns, as text (null stays null), so keys match whatever the value types.
     */
    private static List<Object> values(IGetValue row, List<String> columns) {
        List<Object> values = new ArrayList<>();
        columns.forEach(c -> {
            Object v = row.getValueByKey(c);
            values.add(v == null ? null : String.valueOf(v));
        });
        return values;
    }

    /**
     * Forgets the delta-read log of the instance.
     */
    public static void removeGetDeltaLog(String luName, String iid) {
        PartitionedDeltaService.getInstance().forgetLastRead(luName, iid);
    }

    /**
     * The message as JSON, or null.
     */
    public static String toJson(DataChangeMessage message) {
        return message == null ? null : message.toJson();
    }
}
