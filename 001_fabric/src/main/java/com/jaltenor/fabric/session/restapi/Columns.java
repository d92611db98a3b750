/*
 * Map from column name to a string value that iterates in insertion order.
 */
package com.jaltenor.fabric.session.restapi;

import java.util.LinkedHashMap;

public class Columns extends LinkedHashMap<String, String> {
}
