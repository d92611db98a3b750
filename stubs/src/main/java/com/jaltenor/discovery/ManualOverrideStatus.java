// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery;

import com.jaltenor.discovery.graph.CrawlerJobStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the manual-override runs started by ManualOverrideService.
 */
public class ManualOverrideStatus {
    private static final ManualOverrideStatus INSTANCE = new ManualOverrideStatus();

    private final Map<String, CrawlerJobStatus> runs = new ConcurrentHashMap<>();

    private ManualOverrideStatus() {
    }

    public static ManualOverrideStatus getInstance() {
        return INSTANCE;
    }

    /**
     * The status of the override run of the uuid; NOT_EXIST for an unknown (or null) uuid.
     */
    public CrawlerJobStatus status(String uuid) {
        return uuid == null ? CrawlerJobStatus.NOT_EXIST : runs.getOrDefault(uuid, CrawlerJobStatus.NOT_EXIST);
    }

    /**
     * Records the status of the override run of the uuid.
     */
    public void set(String uuid, CrawlerJobStatus status) {
        runs.put(uuid, status);
    }
}
