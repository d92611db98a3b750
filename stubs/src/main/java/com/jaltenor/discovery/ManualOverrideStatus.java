// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery;

import com.jaltenor.discovery.graph.CrawlerJobStatus;

/**
 * Tracks the manual-override runs started by ManualOverrideService.
 */
public class ManualOverrideStatus {
    private static final ManualOverrideStatus INSTANCE = new ManualOverrideStatus();

    private ManualOverrideStatus() {
    }

    public static ManualOverrideStatus getInstance() {
        return INSTANCE;
    }

    /**
     * The status of the override run of the uuid.
     */
    public CrawlerJobStatus status(String uuid) {
        throw new UnsupportedOperationException("gap");
    }
}
