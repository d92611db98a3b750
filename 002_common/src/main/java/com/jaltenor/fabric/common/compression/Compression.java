/*
 * Lists the stream codecs and pairs each with functions that wrap a raw stream in that codec's
 * compressing or decompressing stream; NONE returns the stream unchanged. Both sides must use the
 * same Type, and closing the wrapper writes out the end of the compressed data.
 */
package com.jaltenor.fabric.common.compression;

import com.jaltenor.fabric.common.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.UnaryOperator;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;

public class Compression {

    public enum Type {
        /**
         * The GZIP stream constructors declare IOException, which a UnaryOperator cannot throw, so
         * they run inside Util.rte; GZIPInputStream also reads the header as soon as it is built.
         */
        GZIP(output -> Util.rte(() -> new GZIPOutputStream(output)), input -> Util.rte(() -> new GZIPInputStream(input))),
        LZ4(LZ4BlockOutputStream::new, LZ4BlockInputStream::new),
        DEFLATE(DeflaterOutputStream::new, InflaterInputStream::new),
        NONE(output -> output, input -> input);

        private final UnaryOperator<OutputStream> compress;
        private final UnaryOperator<InputStream> uncompress;

        Type(UnaryOperator<OutputStream> compress, UnaryOperator<InputStream> uncompress) {
            this.compress = compress;
            this.uncompress = uncompress;
        }

        public OutputStream compressStream(OutputStream outStream) {
            return compress.apply(outStream);
        }

        public InputStream uncompressStream(InputStream inStream) {
            return uncompress.apply(inStream);
        }

    }
}
