/*
 * Exercises Encryption and Hasher. String encryption round trips and carries a marker prefix.
 * Stream encryption round trips with a key and lets unencrypted streams through. Hashes are fixed
 * per input, while the secure variant mixes in a key from a settable provider.
 */
package com.jaltenor.fabric.common.encryption;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EncryptionTest {
    @Test
    void stringEncryptionRoundTripsAndIsDetectedByPrefix() {
        // Output of this type starts with the ~encs2~ marker and is reported as encrypted, while
        // text without the marker is not.
        String enc = Encryption.encrypt(Encryption.Type.PLAIN_AES256_IV, "secret text");
        assertTrue(enc.startsWith("~encs2~"));
        assertTrue(Encryption.isEncrypted(enc));
        assertFalse(Encryption.isEncrypted("secret text"));
        // Two encryptions of the same text differ, so the output is not repeatable, yet both
        // decrypt.
        assertNotEquals(enc, Encryption.encrypt(Encryption.Type.PLAIN_AES256_IV, "secret text"));
        assertEquals("secret text", Encryption.decrypt(enc));
        // Decrypting text that has no marker returns it unchanged.
        assertEquals("plain", Encryption.decrypt("plain"));
    }

    @Test
    void streamEncryptionRoundTripsAndPassesPlainStreamsThrough() throws Exception {
        byte[] key = AES256.randomKey();
        byte[] data = "some stream data that is longer than one block".getBytes(StandardCharsets.UTF_8);

        byte[] enc = Encryption.encrypt(new ByteArrayInputStream(data), key).readAllBytes();
        // ISO-8859-1 maps each byte to one char, so this check sees whether the plaintext bytes
        // appear anywhere in the output.
        assertFalse(new String(enc, StandardCharsets.ISO_8859_1).contains("stream data"));
        try (InputStream in = Encryption.decrypt(new ByteArrayInputStream(enc), key)) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // Plain bytes given to decrypt come back unchanged instead of failing.
        try (InputStream in = Encryption.decrypt(new ByteArrayInputStream(data), key)) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    void hashIsStableAndSecureHashUsesKey() {
        // The fixed expected value pins this to the standard SHA-1 of "abc", written in upper-case
        // hex.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", Hasher.SHA1.hashToString("abc"));
        // Hashing the parts "a" and "bc" equals hashing the bytes of "abc", so the parts are fed
        // in sequence with nothing between them.
        assertEquals(Hasher.SHA1.hashToString("a", "bc"), Hasher.SHA1.hashToString("abc".getBytes(StandardCharsets.UTF_8)));
        assertNotEquals(Hasher.SHA1.hashToString("abc"), Hasher.SHA1.hashToString("abd"));

        String unkeyed = Hasher.SHA256.hashToString("abc");
        try {
            Hasher.setSecureKeyProvider(() -> "k".getBytes(StandardCharsets.UTF_8));
            // With key "k", the secure hash of "abc" equals the plain SHA-256 of "abck", so the
            // key bytes follow the input.
            assertEquals(Hasher.SHA256.hashToString("abck"), Hasher.SHA256Secure.hashToString("abc"));
            assertNotEquals(unkeyed, Hasher.SHA256Secure.hashToString("abc"));
        } finally {
            // Resets the shared provider in finally so the key set here does not leak into other
            // tests.
            Hasher.setSecureKeyProvider(() -> new byte[0]);
        }
    }
}
