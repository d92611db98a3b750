package com.jaltenor.mdbf.event;

import com.jaltenor.mdbf.kafka.GGEvent;

import java.util.Date;
import java.util.Map;

/**
 * A row change in a source table: schema, table, operation, when it happened and was read, its position in
 * the change stream, and the column values before and after.
 */
public class DataChangeEvent {
    private final String schema;
    private final String tableName;
    private final String operation;
    private final Dates dates;
    private final String pos;
    private final Map<String, Object> beforeMap;
    private final Map<String, Object> afterMap;

    public DataChangeEvent(String schema, String tableName, String operation, Date opDate, Date currDate, String pos,
                           Map<String, Object> beforeMap, Map<String, Object> afterMap) {
        this.schema = schema;
        this.tableName = tableName;
        this.operation = operation;
        this.dates = new Dates(opDate, currDate);
        this.pos = pos;
        this.beforeMap = beforeMap;
        this.afterMap = afterMap;
    }

    /**
     * The change a replication record describes.
     */
    public DataChangeEvent(GGEvent event) {
        this(event.getSchema(), event.getTableName(), event.getOpType(), event.getOpTs(), event.getCurrentTs(), event.getPos(),
                event.getBefore(), event.getAfter());
    }

    public String getSchema() {
        return schema;
    }

    public String getTableName() {
        return tableName;
    }

    public String getOperation() {
        return operation;
    }

    public Dates getDates() {
        return dates;
    }

    public String getPos() {
        return pos;
    }

    public Map<String, Object> getBeforeMap() {
        return beforeMap;
    }

    public Map<String, Object> getAfterMap() {
        return afterMap;
    }

    @Override
    public String toString() {
        return operation + " " + schema + "." + tableName + " @" + pos;
    }

    /**
     * When the change happened at the source and when it was read.
     */
    public static class Dates {
        private final Date opDate;
        private final Date currDate;

        public Dates(Date opDate, Date currDate) {
            this.opDate = opDate;
            this.currDate = currDate;
        }

        public Date getOpDate() {
            return opDate;
        }

        public Date getCurrDate() {
            return currDate;
        }
    }
}
