package com.jaltenor.cdbms.utils.lutype;

import com.jaltenor.cdbms.lut.CdcColumn;

import java.util.List;
import java.util.Map;

/**
 * The change-data-capture changes between two versions of an LU type: per CDC type, the tables
 * added, removed or updated, and per table the columns and mappings that changed.
 */
public class CdcChangesExtractor {

    private final LUTypeCompareResult comparison;

    public CdcChangesExtractor(LUTypeCompareResult comparison) {
        this.comparison = comparison;
    }

    public boolean isChanged() {
        throw new UnsupportedOperationException("gap");
    }

    /** CDC type to the changed tables of that type, by table name. */
    public Map<String, Map<String, CdcTableChange>> getChanges() {
        throw new UnsupportedOperationException("gap");
    }

    /** How a table, column or mapping changed. */
    public enum ChangeType {
        ADDED, REMOVED, UPDATED
    }

    /** A changed table. */
    public static class CdcTableChange {
        private final String name;
        private final ChangeType changeType;
        private final List<CdcColumnChange> columnChanges;

        public CdcTableChange(String name, ChangeType changeType, List<CdcColumnChange> columnChanges) {
            this.name = name;
            this.changeType = changeType;
            this.columnChanges = columnChanges;
        }

        public String getName() {
            return name;
        }

        public ChangeType getChangeType() {
            return changeType;
        }

        public List<CdcColumnChange> getColumnChanges() {
            return columnChanges;
        }
    }

    /** A changed column of a table. */
    public static class CdcColumnChange {
        private final String name;
        private final String type;
        private final ChangeType changeType;
        private final Map<String, ChangeType> mappingChanges;
        private final CdcColumn prevColumn;

        public CdcColumnChange(String name, String type, ChangeType changeType, Map<String, ChangeType> mappingChanges, CdcColumn prevColumn) {
            this.name = name;
            this.type = type;
            this.changeType = changeType;
            this.mappingChanges = mappingChanges;
            this.prevColumn = prevColumn;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public ChangeType getChangeType() {
            return changeType;
        }

        /** CDC mapping to how it changed. */
        public Map<String, ChangeType> getMappingChanges() {
            return mappingChanges;
        }

        /** The column before the change, or null for an added column. */
        public CdcColumn prevColumn() {
            return prevColumn;
        }
    }
}
