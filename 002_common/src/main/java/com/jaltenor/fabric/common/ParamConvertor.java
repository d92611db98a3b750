/*
 * Converts loosely typed values such as strings, numbers, dates, arrays, iterables, maps, JDBC
 * LOBs and byte buffers to a requested Java type; ParamAccessor's getters call these functions.
 * Conversions are lenient: null usually becomes a neutral value (an empty string, 0, false, epoch
 * 0, or an empty collection) instead of failing. Some conversions lean on others: toString uses
 * toBuffer for binary types, toArray uses toIterable, and toObject dispatches to the right
 * function by target class. Date formatting reads DateFormatSettings, and date parsing goes
 * through DateParse.
 */
package com.jaltenor.fabric.common;

import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;
import com.jaltenor.fabric.common.jdbc.ClobString;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.StreamSupport;

public interface ParamConvertor {

    /**
     * Loaded once through Configurator into the static instance. toString reads it each time it
     * formats a Date.
     */
    @Settings.section("fabric")
    class DateFormatSettings extends Settings {
        public static final DateFormatSettings instance = Configurator.load(DateFormatSettings.class);
        @description("The format a datetime with time zone field will be saved. For full documentation see java.time.format.DateTimeFormatter javadoc" +
                "Default will produce 2017-01-13 17:30 +02:00")
        public String DATETIME_WITH_TZ_FORMAT = "yyyy-MM-dd HH:mm:ss xxx";
        @description("The format a date field will be saved. For full documentation see java.time.format.DateTimeFormatter javadoc")
        public String DATE_FORMAT = "yyyy-MM-dd";
        @description("The format a time field will be saved. For full documentation see java.time.format.DateTimeFormatter javadoc")
        public String TIME_FORMAT = "HH:mm:ss";
        @description("The format a datetime field will be saved. For full documentation see java.time.format.DateTimeFormatter javadoc")
        public String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
        @description("When set to true, will format the date string using the local time zone as opposed to UTC")
        public boolean DATETIME_FORMAT_LOCAL_TIMEZONE = false;
    }

    /**
     * Applies the conversion only to non-null values, so null passes through as null instead of
     * becoming the neutral default.
     */
    static <T> T nullOr(Object o, Function<Object, T> convert) {
        return o == null ? null : convert.apply(o);
    }

    /**
     * The order of checks matters. String and null are tested before anything that dereferences o,
     * and java.sql subclasses are tested before their java.util.Date parent.
     */
    static String toString(Object o) {
        if (o instanceof String)
            return (String) o;
        if (o == null)
            return "";
        // Whole-valued numbers lose their fraction, so 3.0 gives "3" while 2.5 gives "2.5" through
        // its own toString.
        if (o instanceof Number) {
            Number oo = (Number) o;
            if (oo.longValue() == oo.doubleValue())
                return Long.toString(oo.longValue());
            return o.toString();
        }
        // Tested before the Iterable branch, so a ByteStream is decoded from its bytes rather than
        // joined element by element.
        if (o instanceof ByteStream)
            return new String(toBuffer(o));
        if (o instanceof Iterable) {
            StringBuilder sb = new StringBuilder();
            // Elements are joined with no separator, so the list [1, "a", 2.0] gives "1a2".
            for (Object oo : (Iterable) o) {
                sb.append(toString(oo));
            }
            return sb.toString();
        }
        if (o instanceof byte[])
            return new String((byte[]) o);
        if (o instanceof java.util.Date) {
            java.util.Date date = (java.util.Date) o;
            String format;
            if (date instanceof java.sql.Time)
                format = DateFormatSettings.instance.TIME_FORMAT;
            else if (date instanceof java.sql.Date)
                format = DateFormatSettings.instance.DATE_FORMAT;
            else
                format = DateFormatSettings.instance.DATETIME_FORMAT;

            // The zone comes from settings: UTC by default, or the local zone when
            // DATETIME_FORMAT_LOCAL_TIMEZONE is true.
            Time.Zone tz = DateFormatSettings.instance.DATETIME_FORMAT_LOCAL_TIMEZONE ? Time.LOCAL : Time.UTC;
            // An empty configured format falls back to Date.toString instead of using a formatter.
            return Util.isEmpty(format) ?
                    date.toString() :
                    Time.formatter(format, tz).apply(date.getTime());
        }
        // Covers arrays of objects and of primitives other than byte[], which was handled above.
        // Elements are joined with no separator.
        if (o.getClass().isArray()) {
            int length = Array.getLength(o);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                sb.append(toString(Array.get(o, i)));
            }
            return sb.toString();
        }
        // Maps are rendered as JSON, with NaN doubles and null values included in the output.
        if (o instanceof Map) {
            return Json.get(Json.Feature.SUPPORT_DOUBLE_NAN, Json.Feature.SERIALIZE_NULLS).toJson(o);
        }
        if (o instanceof Blob) {
            return new String(toBuffer(o));
        }
        if (o instanceof ByteBuffer) {
            return new String(toBuffer(o));
        }
        // JDBC LOB positions start at 1, so this reads the whole Clob as a single string.
        if (o instanceof Clob) {
            return Util.rte(() -> ((Clob) o).getSubString(1, (int) ((Clob) o).length()));
        }
        return o.toString();
    }

    /**
     * Strings that contain a dot become Double, and other strings become Long. So "3.5" gives 3.5,
     * "42" gives 42L, and "" or null gives 0. A string like "1e5" reaches Long.parseLong and
     * throws NumberFormatException.
     */
    static Number toNumber(Object o) {
        if (o == null)
            return 0;
        if (o instanceof Number)
            return (Number) o;
        if (o instanceof String) {
            String s = (String) o;
            if (s.isEmpty())
                return 0;
            if (s.contains(".")) {
                return Double.parseDouble(s);
            }
            return Long.parseLong(s);
        }
        if (o instanceof Boolean)
            return (Boolean) o ? 1 : 0;
        if (o instanceof java.util.Date)
            return ((java.util.Date) o).getTime();
        if (o instanceof Character)
            return (long) ((Character) o).charValue();
        // Any type not listed above is rejected with an IllegalArgumentException.
        throw cantParse(o);
    }

    static IllegalArgumentException cantParse(Object o) {
        return new IllegalArgumentException(String.format("Can't parse %s of class %s", o, o.getClass().getName()));
    }

    /**
     * Truncates through longValue, so "3.9" gives 3.
     */
    static long toInteger(Object o) {
        return toNumber(o).longValue();
    }

    static double toReal(Object o) {
        return toNumber(o).doubleValue();
    }

    /**
     * NaN counts as false. Strings are false only when they are empty, "0", or "false" in any
     * case, so "0.0" and "no" are true. Containers are true when they are non-empty, and dates are
     * true when they are not epoch 0.
     */
    static boolean toBool(Object o) {
        if (o == null) return false;
        if (o instanceof Boolean)
            return (Boolean) o;
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            return d != 0 && !Double.isNaN(d);
        }
        if (o instanceof String) {
            String s = (String) o;
            return !s.isEmpty() &&
                    !s.equals("0") &&
                    !s.equalsIgnoreCase("false");
        }
        if (o instanceof Iterable) {
            return ((Iterable) o).iterator().hasNext();
        }
        if (o.getClass().isArray()) {
            return Array.getLength(o) > 0;
        }
        if (o instanceof Map) {
            return !((Map) o).isEmpty();
        }
        if (o instanceof java.util.Date) {
            return ((java.util.Date) o).getTime() != 0;
        }
        if (o instanceof Character) {
            return ((Character) o).charValue() != 0;
        }
        throw cantParse(o);
    }

    static char toChar(Object o) {
        if (o instanceof Character) return (Character) o;
        if (o == null) return 0;
        // A number is treated as a character code, so 65 gives 'A'.
        if (o instanceof Number) return (char) ((Number) o).intValue();
        if (o instanceof String) {
            String s = (String) o;
            // Only the first character is used, and an empty string gives the char 0.
            return s.length() > 0 ? s.charAt(0) : 0;
        }
        if (o instanceof byte[]) {
            byte[] buff = (byte[]) o;
            return (char) (buff.length > 0 ? buff[0] : 0);
        }
        throw cantParse(o);
    }

    /**
     * Null gives epoch 0 rather than null. A number is read as epoch milliseconds.
     */
    static java.util.Date toDate(Object o) {
        if (o == null)
            return new java.util.Date(0);
        if (o instanceof java.util.Date) {
            return (java.util.Date) o;
        }
        if (o instanceof Number) {
            return new java.util.Date(((Number) o).longValue());
        }
        if (o instanceof String)
            return DateParse.parse((String) o);
        if (o instanceof Instant)
            return java.util.Date.from((Instant) o);
        if (o instanceof LocalDateTime) {
            LocalDateTime ldt = (LocalDateTime) o;
            // A LocalDateTime has no zone, so it is read in the system default zone, using the
            // offset that zone has at that date and time.
            return java.util.Date.from(ldt.toInstant(
                    ZoneOffset.systemDefault().getRules().getOffset(ldt)));
        }
        throw cantParse(o);
    }

    /**
     * Tries a space-separated pattern and then a 'T'-separated pattern, both in UTC. The time
     * parts are optional in both. The first pattern that succeeds wins.
     */
    class DateParse {
        private DateParse() {
        }

        private static final ToLongFunction[] parsers = new ToLongFunction[]{
                Time.parser("yyyy-MM-dd[ HH:mm[:ss[.SSS[Z]]]]", Time.UTC),
                Time.parser("yyyy-MM-dd'T'HH:mm[:ss[.SSS[Z]]]", Time.UTC)
        };

        private static Date parse(String s) {
            DateTimeParseException ee = null;
            for (ToLongFunction<String> parser : parsers) {
                try {
                    return new Date(parser.applyAsLong(s));
                } catch (DateTimeParseException e) {
                    ee = e;
                }
            }
            // Reached only when every parser failed. The last parse exception is rethrown, and it
            // cannot be null because the parser array is not empty.
            throw ee;
        }
    }

    /**
     * ByteStream and byte[] are left out of the Iterable and array branches, so each becomes a
     * single element in the fallback. A Map yields its values, and any other scalar becomes a
     * one-element list.
     */
    static Iterable<?> toIterable(Object o) {
        if (o instanceof Iterable && !(o instanceof ByteStream)) {
            return (Iterable<?>) o;
        }
        if (o == null) {
            return Collections.emptyList();
        }
        if (o.getClass().isArray() && !(o instanceof byte[])) {
            return AnIterable.from(new ArrayIterator(o));
        }
        if (o instanceof Map) {
            return ((Map) o).values();
        }
        if (o instanceof java.sql.Array) {
            java.sql.Array sqlArray = (java.sql.Array) o;
            return AnIterable.from(new ArrayIterator(Util.rte(() -> sqlArray.getArray())));
        }
        return Collections.singletonList(o);
    }

    /**
     * The result is lazy. Each iterator() call runs toIterable again and applies convert as
     * elements are consumed.
     */
    static <I> Iterable<I> toIterableOf(Object o, Function<Object, I> convert) {
        return () -> StreamSupport.stream(toIterable(o).spliterator(), false)
                .map(convert)
                .iterator();
    }

    static byte[] toBuffer(Object o) {
        return toBuffer(o, false);
    }

    /**
     * When numbersAreBytes is true, any Number becomes one byte by truncation, so 300 gives 44.
     * Otherwise only a Byte does, and other numbers fall through to the bytes of their string
     * form, so 300 gives the bytes of "300".
     */
    static byte[] toBuffer(Object o, boolean numbersAreBytes) {
        if (o instanceof byte[]) {
            return (byte[]) o;
        }
        if (o == null) {
            return new byte[0];
        }
        if (o instanceof Blob) {
            Blob b = (Blob) o;
            return Util.rte(() -> {
                long length = b.length();
                // A byte[] cannot hold more than Integer.MAX_VALUE entries, so larger Blobs are
                // rejected before the read.
                if (length > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("Cannot allocate a byte[] of " + length);
                }
                return b.getBytes(1, (int) b.length());
            });
        }
        if (o instanceof ByteBuffer) {
            ByteBuffer bb = ((ByteBuffer) o).duplicate();
            // Returns a copy of the bytes between position and limit. The buffer itself is not moved.
            byte[] result = new byte[bb.remaining()];
            bb.get(result);
            return result;
        }
        if (numbersAreBytes) {
            if (o instanceof Number)
                return new byte[]{((Number) o).byteValue()};
        } else {
            if (o instanceof Byte)
                return new byte[]{(Byte) o};
        }
        if (o instanceof Iterable) {
            Iterable i = (Iterable) o;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Each element is converted on its own with the same flag, and the results are joined,
            // so nested iterables are flattened.
            i.forEach(oo -> Util.rte(() -> baos.write(toBuffer(oo, numbersAreBytes))));
            return baos.toByteArray();
        }
        return toString(o).getBytes();
    }

    /**
     * Null gives an empty map. Any value that is not a map throws instead of being wrapped.
     */
    static Map<?, ?> toMap(Object o) {
        if (o instanceof Map) {
            return (Map<?, ?>) o;
        }
        if (o == null) {
            return Collections.emptyMap();
        }
        throw new IllegalArgumentException("Can't convert " + o.getClass().getSimpleName() + " to map: " + o);
    }

    /**
     * Built on toIterable, so null gives an empty array, a scalar gives a one-element array, and a
     * Map gives its values.
     */
    static Object[] toArray(Object o) {
        List<Object> result = new ArrayList<>();
        toIterable(o).forEach(result::add);
        return result.toArray();
    }

    /**
     * A value that already has the target type is returned as is. Primitive classes never match
     * isInstance, so int, long and the like go through the numeric branch, where boolean and char
     * are handled separately.
     */
    static <Y> Y toObject(Object o, Class<Y> type) {
        if (type.isInstance(o))
            return (Y) o;
        if (type == String.class)
            return (Y) toString(o);
        if ((Boolean.class == type) || (boolean.class == type))
            return (Y) (Boolean) toBool(o);
        if (Number.class.isAssignableFrom(type) || (type.isPrimitive() && type != char.class)) {
            Number n = toNumber(o);
            if (type == Integer.class || type == int.class)
                return (Y) (Integer) n.intValue();
            if (type == Double.class || type == double.class)
                return (Y) (Double) n.doubleValue();
            if (type == Long.class || type == long.class)
                return (Y) (Long) n.longValue();
            if (type == Byte.class || type == byte.class)
                return (Y) (Byte) n.byteValue();
            if (type == Float.class || type == float.class)
                return (Y) (Float) n.floatValue();
            if (type == Short.class || type == short.class)
                return (Y) (Short) n.shortValue();
        }
        if ((Character.class == type) || (char.class == type))
            return (Y) (Character) toChar(o);
        if (Date.class == type)
            return (Y) toDate(o);
        // Uses numbersAreBytes true, unlike ParamAccessor.buffer, so a single number becomes a
        // one-byte array.
        if (byte[].class == type)
            return (Y) toBuffer(o, true);
        if (Iterable.class.isAssignableFrom(type)) {
            Iterable i = toIterable(o);
            if (type.isInstance(i))
                return (Y) i;
            // When the converted iterable does not fit the type, it is copied into an ArrayList,
            // but only if the type accepts one, such as List or Collection.
            if (type.isAssignableFrom(ArrayList.class)) {
                List l = new ArrayList();
                i.forEach(l::add);
                return (Y) l;
            }
        }
        if (Clob.class == type) {
            if (o instanceof Clob)
                return (Y) o;
            return (Y) ClobString.wrap(toString(o));
        }
        // If no branch matched, o is returned unchanged through an unchecked cast, so a type
        // mismatch only shows up where the caller uses the value.
        return (Y) o;
    }
}
