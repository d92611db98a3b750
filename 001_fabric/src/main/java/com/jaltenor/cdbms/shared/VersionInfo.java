package com.jaltenor.cdbms.shared;

/**
 * The schema version stored in an instance: its number and the time it was stamped (epoch ms).
 * Both are 0 when the instance has none.
 */
public class VersionInfo {
    public long number;
    public long timestamp;
}
