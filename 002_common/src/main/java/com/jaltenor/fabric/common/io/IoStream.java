package com.jaltenor.fabric.common.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Selector parameters choose what to read or write. AbstractIoSession throws
 * UnsupportedOperationException for both.
 */
public interface IoStream extends AutoCloseable {

    /***
     * Get data stream
     * @param params selector parameters
     * @return input data stream
     * @throws Exception Exception
     */
    InputStream read(Map<String, Object> params) throws Exception;

    /***
     * Put data stream
     * @param params selector parameters
     * @return data stream
     * @throws Exception Exception
     */
    OutputStream write(Map<String, Object> params) throws Exception;
}
