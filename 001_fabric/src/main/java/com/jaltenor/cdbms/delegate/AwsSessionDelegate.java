package com.jaltenor.cdbms.delegate;

/**
 * Facts about the system database when it runs on AWS Keyspaces.
 */
public class AwsSessionDelegate {

    private AwsSessionDelegate() {
    }

    /** The system database side. */
    public static final class SystemDb {

        private SystemDb() {
        }

        /**
         * Whether the system database is an AWS Keyspaces keyspace: never here, where the system
         * database is the SQLite one of {@code InternalDb}.
         */
        public static boolean awsKeyspace() {
            return false;
        }
    }
}
