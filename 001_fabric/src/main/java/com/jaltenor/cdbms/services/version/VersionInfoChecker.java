package com.jaltenor.cdbms.services.version;

import java.io.IOException;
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

    public String getBaseVersion() throws IOException {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The warnings found; empty when every version fits.
     */
    public Stream<Warning> validateVersion() {
        throw new UnsupportedOperationException("gap");
    }
}
