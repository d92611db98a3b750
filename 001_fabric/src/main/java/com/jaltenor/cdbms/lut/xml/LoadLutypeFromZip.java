package com.jaltenor.cdbms.lut.xml;

import java.io.File;

/**
 * Opens a deployed LU package (a zip of the project files) for reading; closing it removes what
 * was extracted.
 */
public class LoadLutypeFromZip implements AutoCloseable {

    public LoadLutypeFromZip(File zipFile, String luName, long version) {
        throw new UnsupportedOperationException("gap");
    }

    /** The project file of the package. */
    public File getProjectFile() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void close() throws Exception {
        throw new UnsupportedOperationException("gap");
    }
}
