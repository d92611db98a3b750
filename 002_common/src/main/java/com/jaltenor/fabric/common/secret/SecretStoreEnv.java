/*
 * A secret store named env that reads secrets through Util.env and writes them as JVM system
 * properties.
 */
package com.jaltenor.fabric.common.secret;

import com.jaltenor.fabric.common.Util;

public class SecretStoreEnv implements SecretStore {
    @Override
    public String name() {
        return "env";
    }

    @Override
    public Secret get(String id) {
        String v = Util.env(id);
        // An unset id gives null; a found value is held locally encrypted by SecretString.
        return v == null ? null : SecretString.fromString(Util.env(id));
    }

    @Override
    public void set(String id, byte[] plain) {
        // The bytes are decoded with the platform default charset.
        System.setProperty(id, new String(plain));
    }

}
