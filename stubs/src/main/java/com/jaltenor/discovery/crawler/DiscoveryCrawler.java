// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.crawler;

import com.jaltenor.discovery.MonitorStatusUpdater;
import com.jaltenor.discovery.graph.CatalogGraph;
import com.jaltenor.discovery.graph.CrawlerJobStatus;
import com.jaltenor.discovery.schema.io.IoMetadata;
import com.jaltenor.discovery.schema.model.DataPlatform;

import java.util.function.LongSupplier;

/**
 * The discovery crawler: reads a data platform through its IoMetadata (which reports the
 * "crawler" stage) and writes it into the catalog graph as a new version (the "versionCreation"
 * stage, whose record gets the versionNumber and the crawlerStatus); the steps after the crawl
 * also run on their own over the current graph.
 */
public final class DiscoveryCrawler {
    public static final String VERSION_CREATION = "versionCreation";

    private DiscoveryCrawler() {
    }

    /**
     * Crawls the platform for the run uuid and returns the new version number.
     */
    public static long crawl(IoMetadata io, String uuid) {
        DataPlatform platform = io.getDataPlatform();
        return createVersion(uuid, () -> CatalogGraph.INSTANCE.write(platform));
    }

    /**
     * Runs on the current graph the steps that follow a crawl, recorded for the run uuid: the
     * plugins (this stand-in has none) and the version creation, a new version that copies the
     * latest one with its manual overrides. Returns the new version number.
     */
    public static long discover(String uuid) {
        return createVersion(uuid, CatalogGraph.INSTANCE::copyLatest);
    }

    private static long createVersion(String uuid, LongSupplier write) {
        MonitorStatusUpdater monitor = MonitorStatusUpdater.getInstance();
        monitor.registerDuration(VERSION_CREATION, uuid);
        monitor.setTotal(VERSION_CREATION, uuid, 1L);
        monitor.set(VERSION_CREATION, uuid, "crawlerStatus", CrawlerJobStatus.RUNNING.name());
        try {
            long version = write.getAsLong();
            monitor.set(VERSION_CREATION, uuid, "versionNumber", version);
            monitor.set(VERSION_CREATION, uuid, "crawlerStatus", CrawlerJobStatus.COMPLETED.name());
            monitor.set(VERSION_CREATION, uuid, "progress", 1L);
            return version;
        } catch (RuntimeException e) {
            monitor.set(VERSION_CREATION, uuid, "crawlerStatus", CrawlerJobStatus.ERROR.name());
            throw e;
        } finally {
            monitor.updateDuration(VERSION_CREATION, uuid);
        }
    }
}
