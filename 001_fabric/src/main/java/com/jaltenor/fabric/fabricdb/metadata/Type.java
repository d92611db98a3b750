package com.jaltenor.fabric.fabricdb.metadata;

import java.sql.Types;

/**
 * A column type of a micro-DB table, with the JDBC type id it maps to.
 */
public enum Type {
    TEXT(Types.VARCHAR),
    INTEGER(Types.INTEGER),
    REAL(Types.REAL);

    public final int jdbcTypeId;

    Type(int jdbcTypeId) {
        this.jdbcTypeId = jdbcTypeId;
    }
}
