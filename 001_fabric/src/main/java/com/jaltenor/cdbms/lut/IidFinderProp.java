package com.jaltenor.cdbms.lut;

/**
 * The instance-id finder settings of one population: which source table feeds it, where, and how
 * the finder stores and links its rows.
 */
public class IidFinderProp {

    public String sourceTable;
    public String sourceSchema;
    public String subName;
    public String dbInterface;
    public String targetTableName;
    public String sourceTableKey;
    public String isStoreData;
    public String isCrossIid;
    public String timeToLive;
    public String additionalParent;
    public String luId;
    public boolean proactiveIndicator;
}
