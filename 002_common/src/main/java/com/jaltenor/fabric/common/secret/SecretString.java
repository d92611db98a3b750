/*
 * A secret whose text comes from a supplier called on each read, so the value can stay encrypted
 * until it is used.
 */
package com.jaltenor.fabric.common.secret;

import com.jaltenor.fabric.common.encryption.Encryption;

import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

public class SecretString implements Secret {
    public static Secret fromString(String s) {
        if (s == null) return null;
        // The supplier captures only the ciphertext, not the plain argument.
        final String enc = Encryption.localEncrypt(s);
        return new SecretString(() -> Encryption.decrypt(enc));
    }

    private final Supplier<String> s;

    SecretString(Supplier<String> s) {
        this.s = s;
    }

    @Override
    public byte[] bytes() {
        return string().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String string() {
        return s.get();
    }
}
