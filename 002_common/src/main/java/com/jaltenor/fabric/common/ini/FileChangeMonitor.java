/*
 * Polls registered files once a second on its own thread and runs a file's callback only after a
 * new modification time has held for a full poll. start creates the singleton and its thread;
 * registerFile does nothing before start. register and the polling loop share the monitor list
 * under the object's lock.
 */
package com.jaltenor.fabric.common.ini;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileChangeMonitor implements Runnable, AutoCloseable {
    private static final long POLLING_TIME = 1000L; // 1 seconds
    private static final Log log = Log.a(FileChangeMonitor.class);
    private final Thread thread;

    private static class ReloadedFile {
        private File file;
        private Runnable reloadFunction;
        /**
         * Set when the timestamp moves and cleared after the callback is tried, whether it
         * succeeds or not.
         */
        private boolean changed = false;
        private long lastRecordedTimestamp;

        private ReloadedFile(File f,Runnable r,long t) {
            file = f;
            reloadFunction = r;
            lastRecordedTimestamp = t;
        }
    }

    private List<ReloadedFile> monitors;
    private volatile boolean running;
    private static FileChangeMonitor instance;

    private FileChangeMonitor() {
        this.monitors = new ArrayList<>();
        this.running = true;
        thread = Util.thread("FileChangeMonitor",this);
    }

    public static void registerFile(File file, Runnable callback) {
        if (instance != null) {
            instance.register(file,callback);
        }
    }

    public static void start() {
        instance = new FileChangeMonitor();
    }

    public static void stop() {
        // Requires an earlier start; instance is used without a check.
        instance.close();
    }

    public static void registerResource(String resource, Runnable callback) {
        // The resource must exist and resolve to a plain file path.
        registerFile(new File(FileChangeMonitor.class.getResource("/" + resource).getFile()), callback);
    }

    private synchronized void register(File file,Runnable callback) {
        ReloadedFile rFile = new ReloadedFile(file,callback,file.lastModified());
        monitors.add(rFile);
    }

    /**
     * Example: poll 1 sees a new timestamp and sets changed; poll 2 sees the same timestamp and
     * reloads. A file rewritten every second never reloads, a missing file is skipped with its
     * state kept, and a failed reload is not retried until the next modification.
     */
    private synchronized void pollingFiles() {
        //loop over the files to check
        for(ReloadedFile rFile : monitors) {
            if (!rFile.file.exists())
                continue;

            // a change is reloaded only once the timestamp stays stable for a full polling cycle
            if (rFile.file.lastModified() != rFile.lastRecordedTimestamp) {
                rFile.changed = true;
                rFile.lastRecordedTimestamp = rFile.file.lastModified();
            }
            else if (rFile.changed) {
                try {
                    rFile.reloadFunction.run();
                    // Taken after the callback, so a write made by the callback itself, such as a
                    // reload that saves, does not trigger another reload.
                    rFile.lastRecordedTimestamp = rFile.file.lastModified();
                    rFile.changed = false;
                    log.info(rFile.file.getName() + " was reloaded");
                } catch (Exception e) {
                    log.error(rFile.file.getName() + " was changed, but failed to reload",e);
                    rFile.changed = false;
                }
            }
        }
    }

    @Override
    public void run() {
        // Sleeps before each poll, so close can wait up to one interval plus one poll inside join.
        while (running) {
            Util.sleep(POLLING_TIME);
            pollingFiles();
        }
    }

    @Override
    public void close() {
        Util.rte(()->{
            running = false;
            thread.join();
        });
    }
}
