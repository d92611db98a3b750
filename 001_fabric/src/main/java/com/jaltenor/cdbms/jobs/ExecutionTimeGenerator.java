package com.jaltenor.cdbms.jobs;

import com.cronutils.Function;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.jaltenor.fabric.common.Time;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a job's execution interval text into its schedule. The forms: empty (one run), a number of
 * seconds, "HH:MM:SS" (all zero = one run), or a cron expression: five fields (Unix) or six and
 * seven fields (Quartz, with seconds).
 */
public class ExecutionTimeGenerator {
    private static final Pattern HH_MM_SS = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})");
    private static final Pattern SECONDS = Pattern.compile("\\d+");

    private ExecutionTimeGenerator() {
    }

    /**
     * Validates the interval text and returns the function that builds its schedule; throws
     * IllegalArgumentException with a message for the user when the text is neither an interval
     * nor a valid cron expression.
     */
    public static Function<String, JobsExecutionTime> validateAndGenerate(String interval) {
        Long millis = intervalMillis(interval);
        if (millis != null) {
            return text -> new IntervalExecutionTime(intervalMillis(text));
        }
        cron(interval);
        return text -> new CronExecutionTime(cron(text));
    }

    /**
     * True when the text is a cron expression rather than an interval.
     */
    public static boolean isCron(String interval) {
        return intervalMillis(interval) == null;
    }

    /**
     * The interval in milliseconds, 0 for a one-run job, or null when the text is not an interval.
     */
    static Long intervalMillis(String interval) {
        if (interval == null || interval.isBlank()) {
            return 0L;
        }
        String text = interval.trim();
        if (SECONDS.matcher(text).matches()) {
            return Long.parseLong(text) * (long) Time.SECOND;
        }
        Matcher m = HH_MM_SS.matcher(text);
        if (m.matches()) {
            return ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * (long) Time.SECOND;
        }
        return null;
    }

    private static Cron cron(String expression) {
        String text = expression.trim();
        CronType type = text.split("\\s+").length <= 5 ? CronType.UNIX : CronType.QUARTZ;
        try {
            return new CronParser(CronDefinitionBuilder.instanceDefinitionFor(type)).parse(text).validate();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(String.format("Invalid execution interval '%s': %s", expression, e.getMessage()), e);
        }
    }

    /**
     * A schedule given by a cron expression, in the server's time zone.
     */
    static class CronExecutionTime implements JobsExecutionTime {
        private final ExecutionTime executionTime;

        CronExecutionTime(Cron cron) {
            this.executionTime = ExecutionTime.forCron(cron);
        }

        @Override
        public long timeToNextExecution(long nowMillis) {
            ZonedDateTime now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMillis), ZoneId.systemDefault());
            Optional<Duration> next = executionTime.timeToNextExecution(now);
            return next.map(d -> Math.max(1L, d.toMillis())).orElse(Long.MAX_VALUE);
        }
    }
}
