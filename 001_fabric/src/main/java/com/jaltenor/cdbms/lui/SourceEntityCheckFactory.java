package com.jaltenor.cdbms.lui;

import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.TablePopulationObject;
import com.jaltenor.fabric.session.Session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Builds the source-existence check of a root population: its select run with the instance id
 * (for each ?) on its interface in the session's environment finds at least one row.
 */
public final class SourceEntityCheckFactory {

    private SourceEntityCheckFactory() {
    }

    /** The check for the population, or null when its source cannot be checked (it reads parent rows, or its interface is missing). */
    public static SourceEntityCheck getCheckForPopulation(TablePopulationObject population, Session session) {
        FabricInterface iface = InterfacesManager.getInstance().getInterface(population.sourceDBInterfaceName, session.environment());
        if (!population.links.isEmpty() || iface == null) {
            return null;
        }
        return new SourceEntityCheck() {
            private Connection connection;
            private PreparedStatement statement;

            @Override
            public boolean existsInSource(String entityId) throws Exception {
                if (statement == null) {
                    connection = iface.getDbConnection();
                    statement = connection.prepareStatement(population.sourceDBObjectSelectStatement);
                }
                for (int i = 1; i <= statement.getParameterMetaData().getParameterCount(); i++) {
                    statement.setObject(i, entityId);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    return rs.next();
                }
            }

            @Override
            public void releaseResources() throws Exception {
                try (Connection c = connection; PreparedStatement s = statement) {
                    statement = null;
                    connection = null;
                }
            }
        };
    }
}
