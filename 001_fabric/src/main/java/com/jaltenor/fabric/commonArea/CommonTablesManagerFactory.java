package com.jaltenor.fabric.commonArea;

import com.jaltenor.fabric.session.FabricSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Gives the manager of the common tables: their update topics, consumers and sync state.
 */
public class CommonTablesManagerFactory {
    private static final CommonTablesManagerFactory INSTANCE = new CommonTablesManagerFactory();

    private CommonTablesManagerFactory() {
    }

    /**
     * Manages the common tables of this node.
     */
    public interface CommonTablesManager {
        void validateInitialization();

        /**
         * Creates the resources (topics) of the tables.
         */
        void prepareResources(Collection<String> tables);

        void cleanResources(boolean deleteTopics);

        void dropAll();

        void pause();

        void resume();

        boolean isUpdateRunning(String table);

        /**
         * The offset one past the last message of the table's topic.
         */
        long tableEndOffset(String table);

        /**
         * The table's consumer, or null when there is none.
         */
        ConsumerProcessStatus getConsumerStatus(String table);

        void addSyncEnd(String table, FabricSession session) throws SQLException;

        void addSyncError(String table, String population, String error, Connection connection) throws SQLException;

        /**
         * Skips the table's messages from fromOffset to toOffset; returns the outcome text.
         */
        String refCancel(String table, long fromOffset, long toOffset);
    }

    public static CommonTablesManagerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The manager of this node: update topics on the common area's pub/sub and one consumer per table.
     */
    public CommonTablesManager getManager() {
        return LocalCommonTablesManager.INSTANCE;
    }
}
