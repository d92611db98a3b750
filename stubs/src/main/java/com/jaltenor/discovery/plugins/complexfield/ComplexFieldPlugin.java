// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.plugins.complexfield;

/**
 * The crawler plugin that models complex (nested) fields as classes of their own.
 */
public class ComplexFieldPlugin {
    public static final String CLASS_SUFFIX = "Class";

    /**
     * The class name given to the complex field of the given PascalCase name: the name with the
     * suffix "Class", so that it never equals the name of a dataset's own class.
     */
    public static String createClassName(String pascalName) {
        return pascalName + CLASS_SUFFIX;
    }
}
