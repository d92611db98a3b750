/*
 * Encrypts and decrypts byte arrays and streams with AES under a key the caller supplies. create
 * is the entry point: when a key of 256 bits or more is given but the runtime limits AES key
 * length, it returns INSTALL_JCEKS, whose encrypt and decrypt throw. Every operation obtains a new
 * Cipher, so calls share only the key.
 */
package com.jaltenor.fabric.common.encryption;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AES256 implements EncryptionProvider {

    private static final String CIPHER_TRANSFORMATION = "AES";
    private final Key key;
    private final int keyLength;

    private AES256(byte[] key) {
        this.keyLength = key.length * 8;
        // SecretKeySpec does not check the length, so a size AES rejects fails later, at cipher
        // init.
        this.key = new SecretKeySpec(key, CIPHER_TRANSFORMATION);
    }

    public static EncryptionProvider create(byte[] key) {
        // A 16-byte key is 128 bits and always gets a working instance; a 32-byte key is 256 bits
        // and needs unlimited strength.
        if (key.length * 8 >= 256 && !unlimitedStrength()) {
            return INSTALL_JCEKS;
        } else {
            return new AES256(key);
        }
    }

    static boolean unlimitedStrength() {
        try {
            // Integer.MAX_VALUE means no key-length limit is in force; any finite cap, or no AES
            // at all, counts as limited.
            return Cipher.getMaxAllowedKeyLength(CIPHER_TRANSFORMATION) == Integer.MAX_VALUE;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    @Override
    public OutputStream encryptionStream(OutputStream plainDataStream) {
        return Util.rte(() -> {
            // Cipher objects hold state and are not thread-safe, so each stream gets its own.
            Cipher cipherInstance = cipher();
            cipherInstance.init(Cipher.ENCRYPT_MODE, key);
            return new CipherOutputStream(plainDataStream, cipherInstance);
        });
    }

    @Override
    public InputStream decryptionStream(InputStream encryptedDataStream) {
        return Util.rte(() -> {
            Cipher cipherInstance = cipher();
            cipherInstance.init(Cipher.DECRYPT_MODE, key);
            return new CipherInputStream(encryptedDataStream, cipherInstance);
        });
    }

    @Override
    public byte[] encrypt(byte[] plainBuffer) {
        return Util.rte(() -> {
            // Only the array form warns about non-256-bit keys, and does so on every call.
            if (keyLength != 256) {
                Log.a(AES256.class).warn("Using AES with {} bits", keyLength);
            }
            Cipher cipher = cipher();
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(plainBuffer);
        });
    }

    private Cipher cipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(CIPHER_TRANSFORMATION);
    }

    @Override
    public byte[] decrypt(byte[] encryptedBuffer) {
        return Util.rte(() -> {
            Cipher cipher = cipher();
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(encryptedBuffer);
        });
    }

    @Override
    public String provider() {
        return Util.rte(() -> cipher().getProvider().getName());
    }

    public static byte[] randomKey() {
        // Chooses the largest size the runtime allows: 256 bits when unlimited, else 128.
        int bits = unlimitedStrength() ? 256 : 128;
        return Util.rte(() -> {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(CIPHER_TRANSFORMATION);
            keyGenerator.init(bits);
            return keyGenerator.generateKey().getEncoded();
        });
    }

    /**
     * Returned by create here and in AES256IV; provider answers null.
     */
    static final EncryptionProvider INSTALL_JCEKS = new EncryptionProvider() {
        private static final String INSTALL_JCEKS_MESSAGE = "AES256 not supported, please install JCEKS";

        @Override
        public byte[] encrypt(byte[] plainBuffer) {
            throw new RuntimeException(INSTALL_JCEKS_MESSAGE);
        }

        @Override
        public byte[] decrypt(byte[] encryptedBuffer) {
            throw new RuntimeException(INSTALL_JCEKS_MESSAGE);
        }

        @Override
        public String provider() {
            return null;
        }
    };


}
