/*
 * Iterates an array by index through IntIterator; the Object constructor uses reflection, so
 * primitive arrays work too.
 */
package com.jaltenor.fabric.common;

import java.lang.reflect.Array;

public class ArrayIterator<T> extends IntIterator<T> {

    public ArrayIterator(T[] array) {
        super(i -> array[i], array.length);
    }

    public ArrayIterator(Object array) {
        super(i -> (T) Array.get(array, i), Array.getLength(array));
    }
}
