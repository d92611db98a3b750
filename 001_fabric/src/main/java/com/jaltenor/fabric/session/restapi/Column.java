/*
 * Holds one column name in a package-private field with no accessors.
 */
package com.jaltenor.fabric.session.restapi;

public class Column {
    String name;

}
