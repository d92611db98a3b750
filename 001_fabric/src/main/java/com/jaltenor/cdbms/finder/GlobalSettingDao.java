package com.jaltenor.cdbms.finder;

import java.util.regex.Pattern;

/**
 * The finder's global settings templates in the system DB.
 */
public final class GlobalSettingDao {
    private static final Pattern TEMPLATE = Pattern.compile("^\\$\\{\\s*[\\w.]+\\s*}$");

    private GlobalSettingDao() {
    }

    /**
     * True when the keyspace name is a global settings template: {@code ${NAME}}, which a global of that name
     * fills in.
     */
    public static boolean isGlobal(String keyspace) {
        return keyspace != null && TEMPLATE.matcher(keyspace.trim()).matches();
    }
}
