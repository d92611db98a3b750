package com.jaltenor.cdbms.finder.refactor;

import com.jaltenor.cdbms.finder.IGetValue;
import com.jaltenor.cdbms.finder.TableProperty;
import com.jaltenor.cdbms.finder.WriteProcedure;
import com.jaltenor.mdbf.event.DataChangeMessage;

/**
 * Processing of source rows and messages by the instance finder.
 */
public final class IidfProcessorUtils {

    private IidfProcessorUtils() {
    }

    /**
     * Writes the finder rows for one source row of the table.
     */
    public static void processRowData(WriteProcedure writer, IGetValue row, TableProperty tableProperty) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Forgets the delta-read log of the instance.
     */
    public static void removeGetDeltaLog(String luName, String iid) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The message as JSON, or null.
     */
    public static String toJson(DataChangeMessage message) {
        return message == null ? null : message.toJson();
    }
}
