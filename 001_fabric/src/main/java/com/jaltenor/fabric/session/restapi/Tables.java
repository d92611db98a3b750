/*
 * Map from table name to Table that iterates in insertion order.
 */
package com.jaltenor.fabric.session.restapi;

import java.util.LinkedHashMap;

public class Tables extends LinkedHashMap<String, Table> {
}
