package com.jaltenor.cdbms.interfaces;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * An interface of the project (a source database, a mail server, a message bus, ...) as loaded for
 * one environment.
 */
public interface FabricInterface extends AutoCloseable {

    String getName();

    String getInterfaceTypeName();

    /** A new JDBC connection to the interface; the caller closes it. */
    Connection getDbConnection() throws SQLException;

    /** A new non-JDBC connection to the interface; the caller closes it. */
    GenericConnection getGenericConnection();

    /** The certificate the interface connects with, or empty. */
    String getCertificate();

    /** Installs the interface's certificate in the trust store. */
    void registerCertificate(boolean force) throws Exception;

    /** Connects once, failing with the cause when the interface cannot be reached. */
    void testConnection() throws Exception;

    @Override
    void close();
}
