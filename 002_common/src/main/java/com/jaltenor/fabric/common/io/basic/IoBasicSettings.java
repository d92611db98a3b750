/*
 * Settings for the "io" section, each hidden and given a default. FETCH_SIZE is moved to the
 * "fabric" section by its own annotation.
 */
package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.ini.Settings;

@Settings.section("io")
public class IoBasicSettings extends Settings {
    @Settings.hidden
    @Settings.description("Controls the batch size when using IoJdbc batch insert")
    public int IO_JDBC_BATCH_SIZE = 1000;
    @Settings.hidden
    @Settings.description("IoJdbc checks for transactional supports, can be turned off using this flag")
    public boolean IO_JDBC_CHECK_TX_SUPPORT = true;
    @Settings.hidden
    @Settings.description("Controls if IoJdbc considers the fabric FETCH_SIZE")
    public boolean IO_JDBC_SYSTEM_FETCH_SIZE = true;
    /**
     * This field-level section overrides the class-level "io" section.
     */
    @Settings.hidden
    @Settings.section("fabric")
    @Settings.description("Controls the default fetch size for jdbc statements")
    public int FETCH_SIZE = 200;

    /**
     * BufferedIoStreams uses this and BUFFERED_OUTPUT_STREAM_SIZE as defaults, and a value of zero
     * or less skips wrapping.
     */
    @Settings.hidden
    @Settings.description("Control IoStream actors create BufferedInputStream size. 0 to turn off")
    public int BUFFERED_INPUT_STREAM_SIZE = 8192;

    @Settings.hidden
    @Settings.description("Control IoStream actors create BufferedOutputStream size. 0 to turn off")
    public int BUFFERED_OUTPUT_STREAM_SIZE = 8192;
    /**
     * 10_000 milliseconds is 10 seconds.
     */
    @Settings.hidden
    @Settings.description("Control the iohttp connection timeout in milliseconds")
    public int IOHTTP_CONNECTION_TIMEOUT = 10_000;
}
