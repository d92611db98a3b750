package com.jaltenor.cdbms.services.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Reads the server's version and checks the versions of its parts against it.
 */
public class VersionInfoChecker {
    public VersionInfoChecker() {
    }

    /**
     * A version warning: what it is about and the message.
     */
    public record Warning(String key, String value) {
    }

    /**
     * The server's version: the "version" of the resource /fabric-version.properties.
     */
    public String getBaseVersion() throws IOException {
        try (InputStream in = VersionInfoChecker.class.getResourceAsStream("/fabric-version.properties")) {
            if (in == null) {
                throw new IOException("The resource /fabric-version.properties is missing");
            }
            Properties p = new Properties();
            p.load(in);
            String version = p.getProperty("version");
            if (version == null || version.isBlank()) {
                throw new IOException("/fabric-version.properties holds no version");
            }
            return version.trim();
        }
    }

    /**
     * The warnings found; empty when every version fits.
     */
    public Stream<Warning> validateVersion() {
        throw new UnsupportedOperationException("gap");
    }
}
