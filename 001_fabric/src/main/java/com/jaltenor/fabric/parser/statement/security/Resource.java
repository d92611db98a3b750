package com.jaltenor.fabric.parser.statement.security;

import com.jaltenor.fabric.parser.expression.Expression;

/**
 * A resource of a GRANT/REVOKE: an LU ("*" for all), optionally one instance id ("" for none) and
 * optionally a condition.
 */
public class Resource {

    private final String lu;
    private final String id;
    private final Expression where;

    public Resource(String lu, String id, Expression where) {
        this.lu = lu;
        this.id = id == null ? "" : id;
        this.where = where;
    }

    public String getLu() {
        return lu;
    }

    public String getId() {
        return id;
    }

    public Expression getWhere() {
        return where;
    }

    /**
     * The stored form: "*", "LU", "LU.iid", followed by " WHERE condition" when there is one.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(lu == null ? "" : lu);
        if (!id.isEmpty()) {
            sb.append('.').append(id);
        }
        if (where != null) {
            sb.append(" WHERE ").append(where);
        }
        return sb.toString();
    }
}
