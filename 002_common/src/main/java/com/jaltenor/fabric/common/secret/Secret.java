/*
 * A secret value that callers can read as bytes or as text.
 */
package com.jaltenor.fabric.common.secret;

public interface Secret {
    byte[] bytes();

    String string();
}
