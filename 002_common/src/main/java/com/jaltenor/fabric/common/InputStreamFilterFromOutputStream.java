/*
 * Turns an output-stream filter into an input stream. Bytes read from source are written through
 * the OutputStream that the factory wraps around an internal buffer, and the filtered bytes
 * collected there are served to readers. Work happens lazily in chunks: a read refills only when
 * the served bytes are used up and the source has not yet ended. Reaching the source's end closes
 * the filter so that it can emit its trailing output.
 */
package com.jaltenor.fabric.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamFilterFromOutputStream extends InputStream {
    private static final int CHUNK_SIZE = 8 * 1024;
    private static final ByteArrayInputStream EMPTY = new ByteArrayInputStream(new byte[0]);
    private final InputStream source;
    private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    private final OutputStream out;
    private ByteArrayInputStream bis = EMPTY;
    private boolean sourceEnd = false;
    private final byte[] buff = new byte[CHUNK_SIZE];
    private boolean closed = false;

    public interface OutputStreamFactory {
        OutputStream create(OutputStream out) throws IOException;
    }

    public InputStreamFilterFromOutputStream(InputStream source, OutputStreamFactory factory) throws IOException {
        this.source = source;
        // The factory must write its output into the given stream, because that buffer is what
        // reads are served from.
        out = factory.create(baos);
    }

    @Override
    public int read(byte[] b) throws IOException {
        readIfNeeded();
        return bis.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        readIfNeeded();
        return bis.read(b, off, len);
    }

    @Override
    public int read() throws IOException {
        readIfNeeded();
        return bis.read();
    }

    private void readIfNeeded() throws IOException {
        if (bis.available() == 0 && !sourceEnd) {
            readTillChunkSize();
        }
    }

    private void readTillChunkSize() throws IOException {
        for (;;) {
            // Keeps pulling until at least CHUNK_SIZE filtered bytes are gathered or the source
            // ends, because a filter may emit nothing for some input.
            if (baos.size() >= CHUNK_SIZE || sourceEnd)
                break;

            int r = source.read(buff);
            if (r == -1) {
                sourceEnd = true;
                out.close(); // end-of-stream: we can finish the output
            } else {
                out.write(buff, 0, r);
            }
        }

        // A copy of the gathered bytes becomes the new read buffer, and the collector is reset for
        // the next chunk. If the filter emitted nothing by the end, the buffer is empty and reads
        // return -1.
        bis = new ByteArrayInputStream(baos.toByteArray());
        baos.reset();
    }

    @Override
    public void close() throws IOException {
        // Closes the source, and out too unless it was already closed when the source reached its end.
        if (!closed) {
            closed = true;
            if (!sourceEnd) {
                Util.safeClose(out);
            }
            Util.safeClose(source);
        }
    }
}
