/*
 * Lets a value be walked as chunks: a ByteStream passes through unchanged, and anything else is
 * converted by ParamConvertor, element by element with toBuffer for byte buffers.
 */
package com.jaltenor.fabric.common;

public interface ByteStream extends Iterable<byte[]> {
    static Iterable<?> toIterable(Object value) {
        return value instanceof ByteStream ? (ByteStream)value : ParamConvertor.toIterable(value);
    }

    static Iterable<byte[]> toIterableBuffer(Object value) {
        return value instanceof ByteStream ? (ByteStream)value : ParamConvertor.toIterableOf(value, ParamConvertor::toBuffer);
    }
}
