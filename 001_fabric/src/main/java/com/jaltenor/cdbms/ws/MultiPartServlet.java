package com.jaltenor.cdbms.ws;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;

/**
 * Temporary files of uploads: each request gets its own folder under the system temp folder,
 * removed when the request is done.
 */
public class MultiPartServlet {
    private static final AtomicLong REQUEST_IDS = new AtomicLong();
    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "fabric-upload-" + ProcessHandle.current().pid());

    private MultiPartServlet() {
    }

    /**
     * A file named name in the subfolder of the request's folder. A request id of -1 is replaced
     * by a new id first.
     */
    public static File locationForTmpFile(AtomicLong requestId, String subFolder, String name) throws IOException {
        requestId.compareAndSet(-1, REQUEST_IDS.incrementAndGet());
        File folder = new File(requestFolder(requestId.get()), subFolder);
        Files.createDirectories(folder.toPath());
        return new File(folder, name);
    }

    /**
     * Deletes the request's folder and everything in it.
     */
    public static void cleanTempFiles(long requestId) {
        FileUtils.deleteQuietly(requestFolder(requestId));
    }

    private static File requestFolder(long requestId) {
        return new File(ROOT, String.valueOf(requestId));
    }
}
