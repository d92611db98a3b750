/*
 * Builds a DeleteNonUpdatedContext over the given connection supplier, which the context hands to
 * each strategy it creates.
 */
package com.jaltenor.cdbms.sync.deleteNonUpdated;

import com.jaltenor.fabric.fabricdb.FabricDBConnection;

import java.util.function.Supplier;

/**
 * Creates the delete-non-updated context of a session.
 */
public final class DeleteNonUpdatedContextFactory {

    private DeleteNonUpdatedContextFactory() {
    }

    public static DeleteNonUpdatedContext create(Supplier<FabricDBConnection> connection) {
        return new DeleteNonUpdatedContext(connection);
    }
}
