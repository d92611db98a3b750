package com.jaltenor.cdbms.finder.refactor;

import com.jaltenor.fabric.boot.FabricServer;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/**
 * Keeps the finder configuration files of an LU during a deploy: saved before, restored on failure, deleted
 * on success.
 */
public final class IidfFileUtils {

    private static final Log log = Log.a(IidfFileUtils.class);

    private IidfFileUtils() {
    }

    /** The LU's finder configuration folder: {@code <DATA_DIR>/iidf/<lu>}. */
    public static Path filesDir(String luName) {
        return Paths.get(Configurator.load(FabricServer.BootConfig.class).DATA_DIR, "iidf", luName);
    }

    private static Path saved(String luName) {
        return filesDir(luName).resolveSibling(luName + ".deploy-backup");
    }

    /** Copies the LU's finder files aside (none: nothing is kept). */
    public static void saveOldFiles(String luName) {
        deleteOldFiles(luName);
        if (Files.isDirectory(filesDir(luName))) {
            Util.rte(() -> FileUtils.copyDirectory(filesDir(luName).toFile(), saved(luName).toFile()));
        }
    }

    /** Puts the copied files back in place of the current ones. */
    public static void revertOldFiles(String luName) {
        try {
            FileUtils.deleteDirectory(filesDir(luName).toFile());
            if (Files.isDirectory(saved(luName))) {
                FileUtils.moveDirectory(saved(luName).toFile(), filesDir(luName).toFile());
            }
        } catch (IOException e) {
            log.error("Failed to restore the finder files of " + luName, e);
        }
    }

    public static void deleteOldFiles(String luName) {
        Util.rte(() -> FileUtils.deleteDirectory(saved(luName).toFile()));
    }
}
