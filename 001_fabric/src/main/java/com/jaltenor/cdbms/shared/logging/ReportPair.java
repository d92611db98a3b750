package com.jaltenor.cdbms.shared.logging;

/**
 * One named detail of a {@link LogEntry}, e.g. ("Table name", "ORDERS").
 */
public record ReportPair(String name, String value) {
}
