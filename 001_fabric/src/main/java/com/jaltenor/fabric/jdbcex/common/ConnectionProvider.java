package com.jaltenor.fabric.jdbcex.common;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Opens JDBC connections in-process from a set of URIs and a property map.
 */
public interface ConnectionProvider {

    Connection get(URI[] uris, Map<String, String> properties) throws SQLException;
}
