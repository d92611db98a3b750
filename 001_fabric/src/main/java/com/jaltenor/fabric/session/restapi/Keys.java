/*
 * Map from key name to Key that iterates in insertion order.
 */
package com.jaltenor.fabric.session.restapi;

import java.util.LinkedHashMap;

public class Keys extends LinkedHashMap<String, Key> {
}
