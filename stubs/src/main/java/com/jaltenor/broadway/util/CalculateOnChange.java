// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.util;

import java.util.Objects;

/**
 * Caches one value and recalculates it only when the key changes.
 */
public class CalculateOnChange<K, V> {
    private boolean calculated;
    private K key;
    private V value;

    public synchronized V get(K key, Calculation<K, V> calc) throws Exception {
        if (!calculated || !Objects.equals(this.key, key)) {
            value = calc.apply(key);
            this.key = key;
            calculated = true;
        }
        return value;
    }

    /**
     * Computes the value of a key.
     */
    @FunctionalInterface
    public interface Calculation<K, V> {
        V apply(K key) throws Exception;
    }
}
