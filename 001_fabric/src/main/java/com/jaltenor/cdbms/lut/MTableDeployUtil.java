package com.jaltenor.cdbms.lut;

import java.io.File;
import java.util.Collection;

/**
 * Deploys MTables (lookup tables) from CSV files and tracks which LU deployed which.
 */
public final class MTableDeployUtil {

    private MTableDeployUtil() {
    }

    /** Loads every CSV file of the folder as an MTable, registered under the given owner. */
    public static void initMTableFromCsv(File folder, String owner) {
        throw new UnsupportedOperationException("gap");
    }

    /** The names of the MTables the LU deployed. */
    public static Collection<String> getLuMtables(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    public static void cleanMtables(Collection<String> mtables) {
        throw new UnsupportedOperationException("gap");
    }
}
