package com.jaltenor.cdbms.lut;

/**
 * A column of an LUDB object (an LU table): its name, type, position and defaults as defined in
 * the LU, and the studio column it comes from.
 */
public class LudbColumn {

    public String name;
    public String columnType;
    public int index;
    public int originalColumnDataLength;
    public String columnDefaultValue;
    public boolean mandatory;
    public String k2StudioColumnID;
    /** The LUDB object (table) the column belongs to. */
    public String ludbObjectName;
    /** The column name as it appears in the source. */
    public String originColumnName;

    public String getName() {
        return name;
    }

    public boolean isMandatory() {
        return mandatory;
    }
}
