/*
 * Describes one key: its type, whether it is unique, and the fields it covers, in list order.
 */
package com.jaltenor.fabric.session.restapi;

import java.util.List;

public class Key {
    String type;
    Boolean unique;
    List<String> fields;

    public Key(String type, Boolean unique, List<String> fields) {
        this.type = type;
        this.unique = unique;
        this.fields = fields;
    }

}
