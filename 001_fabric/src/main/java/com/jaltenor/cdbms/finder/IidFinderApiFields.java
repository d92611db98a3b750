package com.jaltenor.cdbms.finder;

/**
 * The fields of a delta update message (a DataChangeMessage) of the instance finder.
 */
public final class IidFinderApiFields {
    public static final String LU = "lu";
    public static final String TABLE = "table";
    public static final String IID = "iid";
    public static final String SQL = "sql";
    public static final String PARAMS = "params";
    public static final String TIME = "time";

    private IidFinderApiFields() {
    }
}
