// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery;

/**
 * One progress value of a crawler stage (name), such as its total or progress (key). Numbers are
 * Long.
 */
public record StatusRecord(String name, String key, Object value) {
}
