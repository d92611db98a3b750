package com.jaltenor.cdbms.batchProcess;

import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Util;

/**
 * Extra statistics of a batch process, stored as JSON with the batch: its slowest entities.
 */
public class ExtraStats {
    private ExtraStats() {
    }

    /**
     * Null for a null or empty text.
     */
    public static Data fromJson(String json) {
        return Util.isEmpty(json) ? null : Json.get().fromJson(json, Data.class);
    }

    /**
     * The stored statistics.
     */
    public static class Data {
        public ProcessedEntity[] slowestProcessed;
    }

    /**
     * One processed entity with its processing time.
     */
    public static class ProcessedEntity {
        public String entityId;
        public String nodeId;
        public long processTimeMS;
        public String status;
        public String result;
    }
}
