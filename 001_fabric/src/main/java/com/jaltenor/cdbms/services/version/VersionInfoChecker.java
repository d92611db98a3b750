package com.jaltenor.cdbms.services.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Reads the server's version and checks the versions of its parts against it.
 */
public class VersionInfoChecker {
    /** The Java release the server is compiled for. */
    private static final int MIN_JAVA = 21;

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
     * The warnings found; empty when every version fits: the Java runtime must be at least the
     * release the server is built for, and the built server's manifest version, when the server
     * runs from its jar, must be the version of the resource.
     */
    public Stream<Warning> validateVersion() {
        List<Warning> warnings = new ArrayList<>();
        int java = Runtime.version().feature();
        if (java < MIN_JAVA) {
            warnings.add(new Warning("Java", "Java " + Runtime.version() + " is older than " + MIN_JAVA + ", the release the server is built for"));
        }
        String built = VersionInfoChecker.class.getPackage().getImplementationVersion();
        try {
            String base = getBaseVersion();
            if (built != null && !built.equals(base)) {
                warnings.add(new Warning("Version", "The server jar is version " + built + " but /fabric-version.properties says " + base));
            }
        } catch (IOException e) {
            warnings.add(new Warning("Version", e.getMessage()));
        }
        return warnings.stream();
    }
}
