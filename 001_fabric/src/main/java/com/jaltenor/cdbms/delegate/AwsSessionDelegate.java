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

        /** Whether the system database is an AWS Keyspaces keyspace. */
        public static boolean awsKeyspace() {
            throw new UnsupportedOperationException("gap");
        }
    }
}
