/*
 * Wraps an input stream so that each read runs inside the given SafeInterrupt, and cancel is
 * forwarded to that same SafeInterrupt.
 */
package com.jaltenor.fabric.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CancellableInputStream extends FilterInputStream {
    private final SafeInterrupt safeInterrupt;

    public CancellableInputStream(InputStream in, SafeInterrupt safeInterrupt) {
        super(in);
        this.safeInterrupt = safeInterrupt;
    }

    /**
     * Without a caller-supplied instance, a private SafeInterrupt is created, so only this
     * stream's cancel reaches it.
     */
    public CancellableInputStream(InputStream in) {
        this(in, new SafeInterrupt());
    }

    @Override
    public int read() throws IOException {
        // The cast turns run's result back into the byte value, or -1 at end of stream, from the
        // wrapped read.
        return (int)safeInterrupt.run(() -> super.read());
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return (int)safeInterrupt.run(() -> super.read(b, off, len));
    }

    public void cancel() {
        safeInterrupt.cancel();
    }
}
