/*
 * Formatters that turn a raw long into display text, one constant per kind of quantity, with
 * toString() giving the unit name the HTML output shows in descriptions.
 */
package com.jaltenor.fabric.common.stats;

import com.jaltenor.fabric.common.Time;

import java.text.SimpleDateFormat;

/**
 * A class that displays a {@code long} value in a human meaningful format
 */
interface Unit {
    Unit bytes = new Unit() {
        @Override
        public String toString(long value) {
            // Switches unit at 100,000 and 10,000,000 and truncates: 99,999 shows as "99999 B",
            // 100,000 as "97 KB" and 10,000,000 as "9 MB".
            if (value < 100_000L) {
                return value + " B";
            }
            if (value < 10_000_000L) {
                return (value / 1024L) + " KB";
            }
            return (value / 1_048_576L) + " MB";
        }

        @Override
        public String toString() {
            return "bytes";
        }
    };
    Unit duration = new Unit() {

        @Override
        public String toString(long ms) {
            // Negative input yields an empty string, and hours are never wrapped into days; taking
            // the Time constants as millisecond spans, 3,723,004 ms prints as 1:02:03.004.
            return ms < 0 ? "" : String.format("%d:%02d:%02d.%03d",
                    ms / (long) Time.HOUR, (ms % (long) Time.HOUR) / (long) Time.MINUTE, (ms % (long) Time.MINUTE) / (long) Time.SECOND, (ms % (long) Time.SECOND));
        }

        @Override
        public String toString() {
            return "duration";
        }
    };
    Unit time = new Unit() {
        @Override
        public String toString(long value) {
            // Zero prints as empty. Otherwise a new SimpleDateFormat is built on each call, so no
            // formatter instance is shared between threads, and the zone shown is the JVM default.
            return value == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zzz").format(value);
        }

        @Override
        public String toString() {
            return "time";
        }
    };
    Unit count = new Unit() {
        @Override
        public String toString(long value) {
            return Long.toString(value);
        }

        @Override
        public String toString() {
            return "count";
        }
    };

    String toString(long value);
}
