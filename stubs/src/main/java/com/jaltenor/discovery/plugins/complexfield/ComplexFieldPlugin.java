// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.plugins.complexfield;

/**
 * The crawler plugin that models complex (nested) fields as classes of their own.
 */
public class ComplexFieldPlugin {

    /**
     * The class name given to the complex field of the given PascalCase name.
     */
    public static String createClassName(String pascalName) {
        throw new UnsupportedOperationException("gap");
    }
}
