package com.jaltenor.internalDb.daoInterface;

/**
 * Prepares and runs statements on the system DB.
 */
public interface DaoInterface {

    DaoPreparedStatement<DaoBoundedStatement> prepare(String query);

    InternalDbResult executePrepared(DaoPreparedStatement<?> statement);
}
