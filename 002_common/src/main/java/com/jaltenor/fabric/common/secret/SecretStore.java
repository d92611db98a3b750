/*
 * A backend that reads and writes secrets by id; its default name is a fresh random UUID on each
 * call.
 */
package com.jaltenor.fabric.common.secret;

import com.jaltenor.fabric.common.Util;

public interface SecretStore {
    default String name() {
        return Util.fastUUID().toString();
    }

    Secret get(String id);

    void set(String id, byte[] secret);
}
