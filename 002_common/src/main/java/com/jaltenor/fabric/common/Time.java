/*
 * Central clock and date/time conversion between epoch milliseconds and text. Loading the class
 * sets a locale-provider system property, captures the JVM's default zone as LOCAL, and then
 * switches the JVM default to UTC, so LOCAL keeps the original zone. Static initializers run in
 * source order, which is why the SIMPLE_* formatters and parsers are built only after UTC and
 * LOCAL exist. now() and stopWatch() read a replaceable supplier, so the current time can be fixed
 * for the whole process.
 */
package com.jaltenor.fabric.common;

import java.io.Serializable;
import java.time.Instant;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.LongFunction;
import java.util.function.LongSupplier;
import java.util.function.ToLongFunction;

import static com.jaltenor.fabric.common.Util.eq;
import static com.jaltenor.fabric.common.Util.isEmpty;

public class Time {

    private Time() {}

    /**
     * Durations in milliseconds; DAY is 86,400,000.
     */
    public static final int SECOND = 1000;
    public static final int MINUTE = 60 * SECOND;
    public static final int HOUR = 60 * MINUTE;
    public static final int DAY = 24 * HOUR;
    private static final String SIMPLE_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Shared by every caller of now(); replacing it affects all of them.
     */
    private static LongSupplier nowSupplier = System::currentTimeMillis;

    public static void setNowSupplier(LongSupplier nowSupplier) {
        Time.nowSupplier = nowSupplier;
    }

    public static long now() {
        return nowSupplier.getAsLong();
    }

    // The default timezone is set to UTC unless FABRIC_LOCAL_TIMEZONE is "true"
    static {
        System.setProperty("java.locale.providers", "COMPAT,CLDR,SPI");
        // Captured before the default is replaced below, so LOCAL is the zone the JVM started
        // with.
        LOCAL = new Zone(ZoneId.systemDefault());
        UTC = Zone.of("UTC");
        if (!"true".equalsIgnoreCase(Util.env("FABRIC_LOCAL_TIMEZONE")))
            TimeZone.setDefault(Time.UTC.timezone());
    }

    public static class Zone implements Serializable {
        private final ZoneId zoneId;
        public static final String LOCAL_ID = "Local";
        private Zone(ZoneId zid) {
            zoneId = zid;
        }

        public static Zone of(String zone) {
            // Any case of "Local" maps to the shared LOCAL instance; other ids go to ZoneId.of,
            // which throws for an unknown id.
            return LOCAL_ID.equalsIgnoreCase(zone) ? LOCAL : new Zone(ZoneId.of(zone));
        }

        @Override
        public String toString() {
            return zoneId.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Zone zone = (Zone) o;
            return eq(zoneId, zone.zoneId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(zoneId);
        }

        public ZoneId zoneId() {
            return zoneId;
        }

        public TimeZone timezone() {
            return TimeZone.getTimeZone(zoneId);
        }
    }
    /** Universal Coordinated Time */
    public static final Zone UTC;
    /** System default timezone as defined by the JVM */
    public static final Zone LOCAL;

    private static DateTimeFormatter dtf(String pattern, String locale, Zone zone, boolean parser) {
        DateTimeFormatterBuilder dtfb = new DateTimeFormatterBuilder();
        // Parsers accept any letter case and parse leniently; formatters stay strict.
        if (parser)
            dtfb.parseCaseInsensitive()
                .parseLenient();
        dtfb.appendPattern(pattern);
        // An empty or null locale keeps the JVM default format locale.
        DateTimeFormatter dtf = isEmpty(locale) ? dtfb.toFormatter() : dtfb.toFormatter(Locale.forLanguageTag(locale));

        // The zone supplies the offset when formatting an Instant, and when parsed text carries no
        // zone of its own.
        return dtf.withZone(zone.zoneId);
    }
    /**
     * Returns a {@link ToLongFunction} for date/time parsing
     */
    public static ToLongFunction<String> parser(String format, Zone zone) {
        return parser(format, zone, null);
    }
    /**
     * Returns a {@link ToLongFunction} for date/time parsing with locale
     */
    public static ToLongFunction<String> parser(String format, Zone zone, String locale) {
        DateTimeFormatter dtf = dtf(format, locale, zone, true);
        return date -> {
            TemporalAccessor p = dtf.parse(date);
            // Tries the most precise result first: a full instant, then a date, then a year-month,
            // then a bare year.
            if (p.isSupported(ChronoField.INSTANT_SECONDS))
                return p.query(Instant::from).toEpochMilli();
            if (p.isSupported(ChronoField.EPOCH_DAY))
                return p.getLong(ChronoField.EPOCH_DAY) * DAY;
            if (p.isSupported(ChronoField.MONTH_OF_YEAR)) {
                YearMonth ym = p.query(YearMonth::from);
                // A year-month pattern like "yyyy-MM" resolves to the first day of that month,
                // again at midnight UTC.
                return ym.atDay(1).toEpochDay() * DAY;
            }
            // Throws a DateTimeException when the parsed text does not even hold a year.
            Year year = p.query(Year::from);
            return year.atDay(1).toEpochDay() * DAY;
        };
    }

    /**
     * Returns a {@link LongFunction} for formatting timestamp according to the given format and {@link Zone}.
     */
    public static LongFunction<String> formatter(String format, Zone zone) {
        return formatter(format, zone, null);
    }
    /**
     * Returns a {@link LongFunction} for formatting timestamp according to the given format,
     * {@link Zone}, and {@link Locale}.
     */
    public static LongFunction<String> formatter(String format, Zone zone, String locale) {
        DateTimeFormatter dtf = dtf(format, locale, zone, false);
        // Epoch 0 with the simple pattern in UTC gives "1970-01-01 00:00:00.000".
        return timestamp -> dtf.format(Instant.ofEpochMilli(timestamp));
    }

    /**
     * UTC formatter ({@link #UTC})
     */
    public static final LongFunction<String> SIMPLE_UTC_FORMAT;

    /**
     * Local time formatter ({@link #LOCAL})
     */
    public static final LongFunction<String> SIMPLE_LOCAL_FORMAT;

    static {
        SIMPLE_UTC_FORMAT = formatter(SIMPLE_DATETIME_FORMAT, UTC);
        SIMPLE_LOCAL_FORMAT = formatter(SIMPLE_DATETIME_FORMAT, LOCAL);

    }

    /**
     * UTC parser ({@link #UTC})
     */
    public static final ToLongFunction<String> SIMPLE_UTC_PARSE;

    /**
     * Local time parser ({@link #LOCAL})
     */
    public static final ToLongFunction<String> SIMPLE_LOCAL_PARSE;

    static {
        SIMPLE_UTC_PARSE = parser(SIMPLE_DATETIME_FORMAT, UTC);
        SIMPLE_LOCAL_PARSE = parser(SIMPLE_DATETIME_FORMAT, LOCAL);
    }

    /**
     * @return supplier of the elapsed time in milliseconds
     */
    public static LongSupplier stopWatch() {
        // The start is read through now(), so a replaced supplier also drives the elapsed time.
        long start = now();
        return new LongSupplier() {
            @Override
            public long getAsLong() {
                return now() - start;
            }

            @Override
            public String toString() {
                return Long.toString(getAsLong());
            }
        };
    }
    /**
     * @return supplier of the elapsed time in nanoseconds
     */
    public static LongSupplier stopWatchNano() {
        // Uses System.nanoTime rather than now(), so setNowSupplier has no effect here.
        long start = System.nanoTime();
        return new LongSupplier() {
            @Override
            public long getAsLong() {
                return System.nanoTime() - start;
            }

            @Override
            public String toString() {
                long l = getAsLong();
                // Splits nanoseconds into whole and fractional milliseconds, e.g. 1,234,567 ns
                // prints "1.234567ms".
                return String.format(Locale.ROOT, "%d.%06dms", l / 1_000_000L, l % 1_000_000L);
            }
        };
    }
}
