/*
 * Shared constants: a protocol enum and two fixed name strings.
 */
package com.jaltenor.fabric.session.common;

public class Utils {

    public static enum SUPPORTED_PROTOCOLS {DRIVER, HTTP, HTTPS};

    public final static String K2_WS = "k2_ws";

    public final static String K2_REF = "k2_ref";

}
