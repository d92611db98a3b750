/*
 * Loads a version string once, at class initialisation, from a version.properties resource and
 * exposes it whole or as numeric major and minor parts. A missing resource or key, a value
 * starting with "$", or a load failure leaves the default string; failures are only logged.
 */
package com.jaltenor.fabric.common;

import java.io.InputStream;
import java.util.Properties;

@SuppressWarnings("WeakerAccess")
public class Version {

    private String version = "0-0-No version info";
    private static final Version info = new Version();

    private Version() {
        InputStream stream = null;
        try {
            stream = Version.class.getResourceAsStream("/version.properties");
            if (stream != null) {
                Properties properties = new Properties();
                properties.load(stream);
                String versionProperty = properties.getProperty("version");
                if (versionProperty != null && !versionProperty.startsWith("$")) {
                    version = versionProperty;
                }
            }
        } catch (Exception e) {
            Log.a(Version.class).warn(e);
        } finally {
            Util.safeClose(stream);
        }
    }

    public static String fullName() {
        return info.version;
    }

    public static int major() {
        return info.component(0);
    }

    public static int minor() {
        return info.component(1);
    }

    private int component(int index) {
        // Splits on dots, underscores and hyphens: "2.7-beta" gives major 2 and minor 7, the
        // default gives 0 and 0, and a non-integer part such as "x" in "1.x" yields 0.
        String[] parts = version.split("[._-]");
        if (index < parts.length) {
            try {
                return Integer.parseInt(parts[index]);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
