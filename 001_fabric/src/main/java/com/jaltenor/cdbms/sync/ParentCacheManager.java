package com.jaltenor.cdbms.sync;

import java.util.regex.Pattern;

/**
 * Caches the parent rows a population's source query is run for.
 */
public final class ParentCacheManager {
    /**
     * The SQL comment hint that tells Fabric not to parse a source query.
     */
    public static final Pattern FABRIC_NO_PARSE_HINT = Pattern.compile("/\\*\\s*fabric_no_parse\\s*\\*/", Pattern.CASE_INSENSITIVE);

    private ParentCacheManager() {
    }
}
