/*
 * Kinds of value a stats entry can report, each with a description in info that the HTML output
 * shows next to the value; the time-based kinds are in milliseconds.
 */
package com.jaltenor.fabric.common.stats;

/**
 * Statistics type
 */
public enum StatsType {
    count("The number of times this event has occurred"),
    total("The accumulated total of this event value"),
    last("The last value for this event"),
    average("The average of this event value since the process was launched"),
    timestamp("The time, in milliseconds since 1970-1-1 00:00 UTC, this event last occurred"),
    since("Time in milliseconds since the event last occurred"),
    totalLast("The total of the last value of all sub nodes");

    final String info;

    StatsType(String info) {
        this.info = info;
    }
}
