/*
 * Wraps raw streams in buffered streams whose size comes from the io settings, with a per-call
 * override through the "ioBufferSize" parameter. A size of zero or less returns the stream
 * unwrapped.
 */
package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.ini.Configurator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class BufferedIoStreams {
    /**
     * Loaded once, when the class is initialized; later setting changes are not seen here.
     */
    private static final IoBasicSettings settings = Configurator.load(IoBasicSettings.class);

    public static OutputStream wrap(OutputStream outputStream, Map<String, Object> params) {
        int bufferSize = bufferSize(settings.BUFFERED_OUTPUT_STREAM_SIZE, params);
        if(bufferSize > 0)
            outputStream = new BufferedOutputStream(outputStream, bufferSize);
        return outputStream;
    }

    public static InputStream wrap(InputStream inputStream, Map<String, Object> params) {
        int bufferSize = bufferSize(settings.BUFFERED_INPUT_STREAM_SIZE, params);
        if(bufferSize > 0)
            inputStream = new BufferedInputStream(inputStream, bufferSize);
        return inputStream;
    }

    private static int bufferSize(int bufferSize, Map<String, Object> params) {
        if(params != null) {
            Object value;
            // A null or empty-string value keeps the configured default. For example,
            // "ioBufferSize" = 0 turns buffering off, and 65536 replaces the default of 8192.
            if ((value = params.get("ioBufferSize")) != null && !"".equals(value))
                bufferSize = (int) ParamConvertor.toInteger(value);
        }
        return bufferSize;
    }
}
