package com.jaltenor.internalDb.daoInterface;

/**
 * A prepared system DB statement, which binds into statements of type {@code B}.
 */
public interface DaoPreparedStatement<B extends DaoBoundedStatement> {
}
