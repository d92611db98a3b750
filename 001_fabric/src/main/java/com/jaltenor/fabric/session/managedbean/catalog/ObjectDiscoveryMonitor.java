package com.jaltenor.fabric.session.managedbean.catalog;

/**
 * Status record of one discovery crawler job, returned (as JSON) by the discovery-status endpoint
 * next to the per-plugin {@link PluginStatus} records.
 */
public class ObjectDiscoveryMonitor {
    String jobUid;
    long endTime;
    String status;
    String errorMsg;
    long versionNumber;
    long progress;
    String crawlerStatus;
    long startTime;

    public ObjectDiscoveryMonitor(String jobUid, long endTime, String status, String errorMsg, long versionNumber,
                                  long progress, String crawlerStatus, long startTime) {
        this.jobUid = jobUid;
        this.endTime = endTime;
        this.status = status;
        this.errorMsg = errorMsg;
        this.versionNumber = versionNumber;
        this.progress = progress;
        this.crawlerStatus = crawlerStatus;
        this.startTime = startTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
