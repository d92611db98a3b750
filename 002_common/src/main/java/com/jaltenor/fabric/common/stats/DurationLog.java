/*
 * Logs a warning when a measured duration reaches a configured threshold, using one default
 * threshold and optional overrides per Stats constant. The thresholds come from the
 * DURATION_LOG_THRESHOLD setting. updateConfig parses it when the shared instance is built, on
 * refresh, and after a settings reload. logIfNeeded then checks each duration against the parsed
 * values.
 */
package com.jaltenor.fabric.common.stats;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DurationLog {

    /**
     * log is declared before instance, so it is already set when the constructor logs.
     */
    private static final Log log = Log.a(DurationLog.class);
    static final DurationLog instance = new DurationLog();

    public static void  refresh(){
        instance.updateConfig(Configurator.load(DurationLog.DurationLogConfig.class).DURATION_LOG_THRESHOLD);
    }

    @Settings.section("fabricdb")
    public static class DurationLogConfig extends Settings {
        @Settings.description("Threshold for logging duration statistics in milliseconds. 0 means turned off.\n" +
                "ALL is the default for all statistics, individual duration stats can be set with comma as a delimiter.\n" +
                "Example: ALL:60000,webserviceCalls:1000,mdbWriteLockDuration:5000")
        public String DURATION_LOG_THRESHOLD = "ALL:0";

        @Override
        protected void afterReload(Set<String> updatedFields) {
            // Pushes this settings object's DURATION_LOG_THRESHOLD into the shared instance.
            instance.updateConfig(DURATION_LOG_THRESHOLD);
        }
    }

    private final AtomicLong defaultThreshold = new AtomicLong();
    private final Map<Stats, Long> statsThreshold = new ConcurrentHashMap<>();

    private DurationLog() {
        updateConfig(Configurator.load(DurationLogConfig.class).DURATION_LOG_THRESHOLD);
    }

    void updateConfig(String durationLogThreshold) {
        // Starts from zero, so an entry missing from the new setting turns off its threshold
        // rather than keeping the old one.
        defaultThreshold.set(0L);
        statsThreshold.clear();

        for (String entry : durationLogThreshold.split(",")) {
            final String[] kv = entry.split(":", 2);
            // Any exception while parsing one entry is logged and that entry is skipped, while the
            // others still apply. For example, "webserviceCalls" without a colon fails on kv[1].
            // Only the key is trimmed.
            try {
                String k = kv[0].trim();
                long v = Long.parseLong(kv[1]);
                if (Util.eq(k, "ALL")) {
                    defaultThreshold.set(v);
                }
                else {
                    statsThreshold.put(Util.parseEnum(Stats.class, kv[0].trim()), v);
                }
            }
            catch (Exception e) {
                log.error(entry + "\n" + e, e);
            }
        }
        log.info("Logging duration threshold default={}, overrides: {}", defaultThreshold, statsThreshold);
    }

    void logIfNeeded(Stats stats, String key, long millis, String thresholdCrossAdditionalData) {
        Long d = statsThreshold.get(stats);
        // An override wins even when it is 0, so it can turn off one stat under a non-zero
        // default. Example: with ALL:60000,webserviceCalls:1000, a 1500 ms webserviceCalls is
        // logged, but a 5000 ms mdbWriteLockDuration is not.
        long threshold = d == null ? defaultThreshold.get() : d;
        if (threshold > 0 && millis >= threshold) {
            // Extra data, when given, is wrapped in brackets after the duration, as in "... 1500ms
            // [extra]".
            log.warn("Duration threshold - {} {} {}ms{}{}{}",
                    stats,
                    key == null ? "" : key,
                    millis,
                    thresholdCrossAdditionalData == null ? "" : " [",
                    Util.def(thresholdCrossAdditionalData , ""),
                    thresholdCrossAdditionalData == null ? "" : "]");
        }
    }
}
