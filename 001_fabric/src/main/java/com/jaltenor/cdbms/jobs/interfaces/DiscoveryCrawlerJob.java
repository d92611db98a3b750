package com.jaltenor.cdbms.jobs.interfaces;

/**
 * The catalog discovery crawler job; holds the metadata provider it reads data platforms with.
 */
public class DiscoveryCrawlerJob {
    /**
     * Set once at boot.
     */
    public static FabricIoMetadataProvider fabricIoMetadata;

    private DiscoveryCrawlerJob() {
    }
}
