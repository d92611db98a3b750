/*
 * Contract for a cipher: implementations supply byte-array encrypt and decrypt plus a provider
 * name, and the string methods build on those with Base64 text. Streaming, recognition of own
 * ciphertext and the active flag have defaults that implementations override when they support
 * them.
 */
package com.jaltenor.fabric.common.encryption;

import com.jaltenor.fabric.common.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;

public interface EncryptionProvider {
    int MIN_ALLOWED_KEY_LENGTH = 128;

    /**
     * Null or empty text is returned unchanged; otherwise the platform-default charset bytes are
     * encrypted and Base64-encoded.
     */
    default String encrypt(String plainText) {
        if (Util.isEmpty(plainText)) {
            return plainText;
        }
        return Base64.encode(encrypt(plainText.getBytes()));
    }

    default String decrypt(String encryptedText) {
        if (Util.isEmpty(encryptedText)) {
            return encryptedText;
        }
        // The decrypted bytes are decoded with the platform-default charset, so a round trip
        // relies on the same default on both sides.
        return new String(decrypt(Base64.decode(encryptedText)));
    }

    byte[] encrypt(byte[] plainBuffer);

    byte[] decrypt(byte[] encryptedBuffer);

    /**
     * Returns length fresh bytes from a new SecureRandom.
     */
    static byte[] salt(final int length) {
        final SecureRandom random = new SecureRandom();
        final byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    default OutputStream encryptionStream(OutputStream plainDataStream) {
        throw new UnsupportedOperationException();
    }

    default InputStream decryptionStream(InputStream encryptedDataStream) {
        throw new UnsupportedOperationException();
    }

    default boolean encryptedByMe(String encryptedText) {
        return false;
    }

    default boolean isActive() {
        return true;
    }

    String provider();

    /**
     * An unlimited AES policy reports Integer.MAX_VALUE and maps to 256; any smaller limit, or no
     * AES at all, gives 128.
     */
    static int maxAllowedKeyLength() {
        try {
            return  Cipher.getMaxAllowedKeyLength("AES") == Integer.MAX_VALUE ? 256 : 128;
        } catch (NoSuchAlgorithmException e) {
            return 128;
        }
    }
}
