/*
 * Enumerates session options, each with an optional default supplier and an optional validator for
 * incoming string values. parse looks names up case-insensitively in a TreeMap built once when the
 * enum class initialises, and returns null for unknown names. Constants built with the no-argument
 * constructor have neither default nor validator, so both accessors return empty Optionals.
 * Options using unchangeable throw on any value they are asked to validate.
 */
package com.jaltenor.fabric.session;

import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.cdbms.sync.SyncOnDemandMode;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.cache.MdbCache;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

public enum Options {
    /**
     * The default is read from the current config's SYNC_MODE each time the supplier runs. Input
     * is upper-cased before parsing as SyncMode, so the case of the input does not matter.
     */
    SYNC(() -> Fabric.config().SYNC_MODE.name(), s -> Util.parseEnum(SyncMode.class, s.toUpperCase())),
    OUTPUT,
    LOCAL,
    /**
     * The validator is unchangeable, so validating any value throws IllegalStateException; no
     * default is supplied.
     */
    SCOPE(Defaults.NONE, Options::unchangeable),
    DEFAULT(Defaults.NONE, Options::unchangeable),
    IS_IN_BATCH_PROCESS_PROCESS,
    ENVIRONMENT,
    LOG_ID,
    SYNC_PROTECTION,
    REF_SYNC_STATE,
    /**
     * The range of a common table's update offsets that REF_CANCEL hands to each node's local run.
     */
    FROM_OFFSET,
    TO_OFFSET,
    SKIP_VERIFY_REF_SYNC,
    LATEST_BATCH,
    INSTANCE_TTL,
    IGNORE_SOURCE_EXCEPTION(Defaults.FALSE, Options::validateTrueFalse),
    /**
     * Has no default; "30" passes, while "-1" and "abc" throw IllegalArgumentException.
     */
    SYNC_TIMEOUT(Defaults.NONE, Options::validateInteger),
    ASYNC_TRX(Defaults.FALSE, Options::validateTrueFalse),
    ATTACH_POLICY(() -> Fabric.config().ATTACH_POLICY, s -> Util.parseEnum(MdbCache.Mode.class, s.toUpperCase())),
    COMMON_LOCAL_TRX(Defaults.FALSE, Options::validateTrueFalse),
    PROJECT_NAME(Fabric::getProjectName, Options::unchangeable),
    SYNC_ON_DEMAND(() -> Fabric.config().SYNC_ON_DEMAND.name(), s -> Util.parseEnum(SyncOnDemandMode.class, s.toUpperCase())),
    EXECUTION_ID,
    LUI_READ_ONE_WHEN_FAIL(Defaults.FALSE, Options::validateTrueFalse),
    USERNAME(Defaults.NONE, Options::unchangeable),
    USER_ROLES(Defaults.NONE, Options::unchangeable),
    DEBUG_MODE(Defaults.FALSE, Options::validateTrueFalse),
    CDC_PUBLISH(Defaults.NONE, Options::validateTrueFalse),
    SYNC_LOCAL_ONLY(Defaults.FALSE, Options::validateTrueFalse),
    AUTO_MDB_SCOPE(Defaults.FALSE, Options::validateTrueFalse),
    EMPTY_SCHEMA(Defaults.FALSE, Options::validateTrueFalse),
    /**
     * Accepts true, false or all in any case, e.g. "ALL", and also accepts null.
     */
    PARALLEL_GET(Defaults.FALSE, i -> validateString(i, true, "true", "false", "all")),
    MAIN_PARALLEL_GET(Defaults.FALSE, Options::validateTrueFalse),
    FROM,
    LU_FOREIGN_KEY_METADATA(() -> Boolean.toString(Fabric.config().LU_FOREIGN_KEY_METADATA), Options::validateTrueFalse),
    DB_PROXY(Defaults.OFF),
    BUFFER_RESULT_SET(Defaults.FALSE, Options::validateTrueFalse),
    CLUSTER_DISTRIBUTE_AFFINITY,
    SYSTEM_DB_PROXY(Defaults.FALSE, Options::validateTrueFalse),
    ADDITIONAL_PERMISSIONS(Defaults.EMPTY);

    private static class Defaults {
        /**
         * NONE is null, which defaultSupplier() reports as an empty Optional; the others yield
         * fixed strings.
         */
        static final Supplier<String> NONE = null, FALSE = () -> "false", TRUE = () -> "true", EMPTY = () -> "", OFF = () -> "off";
    }

    private final Supplier<String> defaultSupplier;
    private final Consumer<String> validate;

    private static final Map<String, Options> optionCache;

    static {
        // Enum constants are created before this static block runs, so values() is complete here.
        optionCache = initOptionsCase();
    }

    Options() {
        this(null, null);
    }

    Options(Supplier<String> defaultSupplier) {
        this(defaultSupplier, null);
    }

    Options(Supplier<String> defaultSupplier, Consumer<String> validate) {
        this.defaultSupplier = defaultSupplier;
        this.validate = validate;
    }

    static Map<String, Options> initOptionsCase() {
        // The comparator makes "sync", "Sync" and "SYNC" the same key, so each of them maps to
        // SYNC.
        Map<String, Options> c = new TreeMap<>(String::compareToIgnoreCase);
        for (Options o : values())
            c.put(o.name(), o);
        return c;
    }

    public static Options parse(String option) {
        return optionCache.get(option);
    }

    public Optional<Consumer<String>> validator() {
        return Optional.ofNullable(validate);
    }

    public Optional<Supplier<String>> defaultSupplier() {
        return Optional.ofNullable(defaultSupplier);
    }

    /**
     * allowNull decides whether null fails or passes. A non-null input must equal one of the
     * values ignoring case; otherwise the message lists them joined by " | ".
     */
    private static void validateString(String input, boolean allowNull, String... values) {
        if (input == null && !allowNull)
            throw new IllegalArgumentException("invalid input expected: NULL");
        if (input == null)
            return;
        for (String v : values)
            if (v.equalsIgnoreCase(input))
                return;
        throw new IllegalArgumentException("invalid input expected [ " + String.join(" | ", values) + " ]");
    }

    private static void validateTrueFalse(String value) {
        // Null fails here, since equalsIgnoreCase returns false for a null argument.
        if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
            throw new IllegalArgumentException("invalid input expected [\"true\"|\"false\"]");
    }

    private static void validateArray(String value) {
        if (Util.isEmpty(value)) {
            throw new IllegalArgumentException("invalid input expected [\"true\"|\"false\"]");
        }
    }

    private static void unchangeable(String s) {
        throw new IllegalStateException("unchangeable value, invalid input: " + s);
    }

    private static void validateInteger(String s) {
        boolean fail;
        try {
            // Non-numeric text, values beyond int range and negatives all end with fail set to
            // true.
            fail = Integer.parseInt(s) < 0;
        } catch (NumberFormatException e) {
            fail = true;
        }
        if (fail)
            throw new IllegalArgumentException("value should be a positive integer.");
    }
}
