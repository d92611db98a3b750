/*
 * Pins the conversion rules of ParamConvertor. It covers string, integer, real, iterable, Clob and
 * byte[] targets, the truth rules of toBool, and the exceptions raised for input that can't be
 * converted.
 */
package com.jaltenor.fabric.common;

import org.junit.jupiter.api.Test;

import java.sql.Clob;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ParamConvertorTest {
    @Test
    void convertsBetweenCommonTypes() throws Exception {
        // A whole double prints with no fraction, so 3.0 gives "3", while 2.5 keeps its fraction.
        // An array prints its elements joined with no separator.
        assertEquals("3", ParamConvertor.toString(3.0));
        assertEquals("2.5", ParamConvertor.toString(2.5));
        assertEquals("1a", ParamConvertor.toString(new Object[]{1, "a"}));
        // toInteger yields a Long, here 12L, and true counts as 1.
        assertEquals(12L, ParamConvertor.toInteger("12"));
        assertEquals(1.5, ParamConvertor.toReal("1.5"));
        assertEquals(1L, ParamConvertor.toInteger(true));

        List<Object> items = new ArrayList<>();
        ParamConvertor.toIterable(new int[]{4, 5}).forEach(items::add);
        assertEquals(List.of(4, 5), items);
        // A byte array is not split into its bytes; it comes back as a one-element list, unlike
        // the int array above, which yields 4 and 5.
        assertEquals(1, ((List<?>) ParamConvertor.toIterable(new byte[]{1, 2})).size());

        Clob clob = ParamConvertor.toObject("hello clob", Clob.class);
        assertEquals("hello clob", clob.getSubString(1, (int) clob.length()));
        assertEquals("hello clob", ParamConvertor.toString(clob));
        // 300 as byte[] gives the single byte 44, which is 300 minus 256, its low eight bits.
        assertArrayEquals(new byte[]{44}, ParamConvertor.toObject(300, byte[].class));
        // Converting null to Integer gives 0, not null.
        assertEquals(0, ParamConvertor.<Integer>toObject(null, Integer.class));
    }

    @Test
    void boolRulesTreatOnlyEmptyZeroFalseAndNaNAsFalse() {
        // Among these strings only "", "0" and "FALSE" read as false; "no" reads as true.
        assertFalse(ParamConvertor.toBool(""));
        assertFalse(ParamConvertor.toBool("0"));
        assertFalse(ParamConvertor.toBool("FALSE"));
        assertTrue(ParamConvertor.toBool("no"));
        // NaN is false but -1 is true, so negative numbers count as true. An empty map is false,
        // while a one-element int array is true.
        assertFalse(ParamConvertor.toBool(Double.NaN));
        assertTrue(ParamConvertor.toBool(-1));
        assertFalse(ParamConvertor.toBool(Map.of()));
        assertTrue(ParamConvertor.toBool(new int[1]));
    }

    @Test
    void unsupportedInputsFail() {
        // An unknown type fails with IllegalArgumentException whose message starts "Can't parse".
        // A malformed numeric string gives NumberFormatException instead.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ParamConvertor.toInteger(new Object()));
        assertTrue(e.getMessage().startsWith("Can't parse"));
        assertThrows(IllegalArgumentException.class, () -> ParamConvertor.toBool(new Object()));
        assertThrows(NumberFormatException.class, () -> ParamConvertor.toInteger("abc"));
        assertThrows(IllegalArgumentException.class, () -> ParamConvertor.toMap("x"));
    }
}
