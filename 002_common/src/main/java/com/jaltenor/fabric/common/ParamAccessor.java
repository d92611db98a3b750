package com.jaltenor.fabric.common;

import java.util.Date;
import java.util.Map;
import java.util.function.Function;

/**
 * A generic param accessor (map, array or Iterable f.ex) that
 * can convert objects to different data types.
 *
 * @param <T> can be a key of type, String, Integer, etc.
 */
public interface ParamAccessor<T> {

    /**
     * Get a func param.
     *
     * @param name can be a string of the index (0 based)
     * @return the value
     */
    Object get(T name);

    /**
     * Get an object of a certain type.
     *
     * @param name
     * @return
     */
    default <Y> Y object(T name) {
        // Unchecked cast. A wrong type surfaces as a ClassCastException where the caller uses the
        // result, not here.
        return (Y) get(name);
    }

    /**
     * Get a string of a certain index.
     *
     * @param name
     * @return
     */
    default String string(T name) {
        // A null value becomes "", never null.
        return ParamConvertor.toString(object(name));
    }

    /**
     * Get a number of a certain index.
     *
     * @param name
     * @return
     */
    default Number number(T name) {
        return ParamConvertor.toNumber(object(name));
    }

    /**
     * Get an integer of a certain index.
     *
     * @param name
     * @return
     */
    default long integer(T name) {
        // Null and "" give 0. A decimal string is truncated: "2.9" gives 2.
        return ParamConvertor.toInteger(object(name));
    }

    /**
     * Get a real of a certain index.
     *
     * @param name
     * @return
     */
    default double real(T name) {
        return ParamConvertor.toReal(object(name));
    }

    /**
     * Get a boolean of a certain index.
     *
     * @param name
     * @return
     */
    default boolean bool(T name) {
        // Null, "", "0" and "false" in any case give false.
        return ParamConvertor.toBool(object(name));
    }

    /**
     * Get a character on a certain index
     *
     * @param name
     * @return
     */
    default char character(T name) {
        return ParamConvertor.toChar(object(name));
    }

    /**
     * Get a date of a certain index.
     *
     * @param name
     * @return
     */
    default Date date(T name) {
        // Null gives the epoch date, not null.
        return ParamConvertor.toDate(object(name));
    }

    /**
     * Get an Iterable of a certain index.
     *
     * @param name
     * @return
     */
    default Iterable<?> iterable(T name) {
        return ParamConvertor.toIterable(object(name));
    }

    /**
     * Get the value at index as Iterable of a certain type
     *
     * @param convert
     * @param <I>
     * @return
     */
    default <I> Iterable<I> iterableOf(T name, Function<Object, I> convert) {
        return ParamConvertor.toIterableOf(object(name), convert);
    }

    /**
     * Get a map on a certain index
     *
     * @param name
     * @return
     */
    default Map<?, ?> map(T name) {
        return ParamConvertor.toMap(object(name));
    }

    default Object[] array(T name) {
        // Always a new array. Null gives an empty array, and a single value gives a one-element
        // array.
        return ParamConvertor.toArray(object(name));
    }

    /**
     * Get a byte buffer on a certain index
     *
     * @param name
     * @return
     */
    default byte[] buffer(T name) {
        return ParamConvertor.toBuffer(object(name));
    }

    /**
     * Perform a null check
     *
     * @param name
     * @return
     */
    default boolean isNull(T name) {
        return object(name) == null;
    }

    /**
     * Convert the value at a certain index to the given type
     *
     * @param <Y>
     * @return
     */
    default <Y> Y object(T name, Class<Y> type) {
        // Converts by target type. Unlike the other accessors, this uses get directly.
        return ParamConvertor.toObject(get(name), type);
    }
}
