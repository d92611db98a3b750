package com.jaltenor.fabric.common.ini;

/**
 * One cluster-wide override and the default of the setting it overrides (null when no setting of
 * that key is hooked).
 */
public record OverrideValue(String value, Object defaultValue) {
}
