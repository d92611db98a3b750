package com.jaltenor.internalDb.daoInterface;

/**
 * A system DB statement with its parameter values bound, ready to run.
 */
public interface DaoBoundedStatement {
}
