// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.graph;

/**
 * The states of a discovery crawler job (and of a manual-override run), each with the message
 * shown to the user. A finished crawler job stores one of these names as its output.
 */
public enum CrawlerJobStatus {
    RUNNING("The crawler job is running"),
    COMPLETED("The job completed"),
    NOT_EXIST("The crawler job does not exist"),
    ERROR("The crawler job failed");

    private final String message;

    CrawlerJobStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
