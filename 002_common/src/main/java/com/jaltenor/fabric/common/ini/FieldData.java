package com.jaltenor.fabric.common.ini;

/**
 * One live setting as the configurator holds it: its value (masked when encrypted), flags, type,
 * default and description.
 */
public record FieldData(Object value, boolean encrypted, boolean updateable, String typeShortName, String typeValues,
                        Object defaultValue, String descryption, boolean hidden) {
}
