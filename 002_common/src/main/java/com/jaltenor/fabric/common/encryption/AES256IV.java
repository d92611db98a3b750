/*
 * Encrypts with AES-GCM and a 128-bit tag, taking each message's IV from EncryptionProvider.salt
 * sized by the cipher's block size. The stream and array forms lay data out differently:
 * encryptionStream writes the IV before the ciphertext and decryptionStream expects it there,
 * while encrypt appends the IV after the ciphertext and decrypt reads it from the end. When the
 * tag check fails, decrypt retries the buffer as GCM with a 12-byte trailing IV, then as CBC with
 * a trailing IV.
 */
package com.jaltenor.fabric.common.encryption;

import com.jaltenor.fabric.common.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256IV implements EncryptionProvider {

    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String FALLBACK_CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int FALLBACK_IV_LENGTH = 12;

    private final Key key;

    private AES256IV(byte[] key) {
        // Longer keys are cut to their first bytes; if the limit were 128 bits, a 32-byte key
        // would use only bytes 0 to 15.
        int maxAllowed = EncryptionProvider.maxAllowedKeyLength()/8;
        if(key.length > maxAllowed){
            // The algorithm name is the part of the transformation before the first slash.
            this.key = new SecretKeySpec(key, 0, maxAllowed, CIPHER_TRANSFORMATION.split("/")[0]);
        }
        else
            this.key = new SecretKeySpec(key, CIPHER_TRANSFORMATION.split("/")[0]);
    }

    public static EncryptionProvider create(byte[] key) {
        int keyLength = key.length * 8;

        // Short keys are refused outright, while long ones may be redirected below or truncated by
        // the constructor.
        if (keyLength < MIN_ALLOWED_KEY_LENGTH)
            throw new RuntimeException(String.format("Key too short (%s)", keyLength));

        if ((keyLength >= 256) && !AES256.unlimitedStrength()) {
            return AES256.INSTALL_JCEKS;
        } else {
            return new AES256IV(key);
        }
    }

    private Cipher cipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        return Cipher.getInstance(CIPHER_TRANSFORMATION);
    }

    @Override
    public OutputStream encryptionStream(OutputStream plainDataStream) {
        return Util.rte(() -> {
            Cipher cipher = cipher();
            int blockSize = cipher.getBlockSize();
            // For AES the block size is 16, so salt is asked for 16 bytes.
            final byte[] iv = EncryptionProvider.salt(blockSize);
            // The IV goes to the underlying stream unencrypted, before the cipher stream exists,
            // so a reader must take it off first.
            plainDataStream.write(iv);
            final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmParameterSpec);
            return new CipherOutputStream(plainDataStream, cipher);
        });
    }

    @Override
    public InputStream decryptionStream(InputStream encryptedDataStreamWithIV) {
        return Util.rte(() -> {
            final Cipher cipher = cipher();
            final byte[] streamIV = new byte[cipher.getBlockSize()];
            int read = Util.readStreamBlock(encryptedDataStreamWithIV, streamIV);
            // A short read rejects the stream before any decryption starts.
            if(read < cipher.getBlockSize())
                throw new IOException("Invalid IV length");
            final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, streamIV);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);
            return new CipherInputStream(encryptedDataStreamWithIV, cipher);
        });
    }

    @Override
    public byte[] encrypt(byte[] plainBuffer) {
        return Util.rte(() -> {
            Cipher cipher = cipher();
            final byte[] iv = EncryptionProvider.salt(cipher.getBlockSize());
            final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmParameterSpec);
            // Ciphertext plus the 16-byte tag comes first, then the IV; a 10-byte message gives 26
            // bytes followed by the IV.
            return Util.concatArrays(cipher.doFinal(plainBuffer), iv);
        });
    }

    @Override
    public byte[] decrypt(byte[] encryptedBufferWithIV) {
        return Util.rte(() -> {
            try {
                Cipher cipher = cipher();
                int ivSize = cipher.getBlockSize();
                // The trailing block-size bytes are the IV; with a 42-byte buffer the IV is bytes
                // 26 to 41, and bytes 0 to 25 are decrypted.
                final AlgorithmParameterSpec gcmParameterSpec = new GCMParameterSpec(128, encryptedBufferWithIV, encryptedBufferWithIV.length - ivSize, ivSize);
                cipher.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);
                return dec(encryptedBufferWithIV, cipher, ivSize);
            } catch (AEADBadTagException ex){
                try {
                    // Retry with a 12-byte trailing IV, then with CBC
                    Cipher fallbackCipher = cipher();
                    final AlgorithmParameterSpec gcmParameterSpec = new GCMParameterSpec(128, encryptedBufferWithIV, encryptedBufferWithIV.length - FALLBACK_IV_LENGTH, FALLBACK_IV_LENGTH);
                    fallbackCipher.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);
                    return dec(encryptedBufferWithIV, fallbackCipher, FALLBACK_IV_LENGTH);
                } catch (AEADBadTagException ex2){
                    // The last attempt uses CBC with PKCS5 padding, so a wrong key or corrupt data
                    // now fails with a padding or block-size error instead of a tag error.
                    Cipher fallbackCipher = Cipher.getInstance(FALLBACK_CIPHER_TRANSFORMATION);
                    int ivSize = fallbackCipher.getBlockSize();
                    final AlgorithmParameterSpec cbcParameterSpec = new IvParameterSpec(encryptedBufferWithIV, encryptedBufferWithIV.length - ivSize, ivSize);
                    fallbackCipher.init(Cipher.DECRYPT_MODE, key, cbcParameterSpec);
                    return dec(encryptedBufferWithIV, fallbackCipher, ivSize);
                }

            }
        });
    }

    @Override
    public String provider() {
        return Util.rte(() -> cipher().getProvider().getName());
    }

    private byte[] dec(byte[] encryptedBufferWithIV, Cipher cipher, int ivLength) throws BadPaddingException, IllegalBlockSizeException {
        // Decrypts everything before the trailing IV in one doFinal call.
        return cipher.doFinal(encryptedBufferWithIV, 0, encryptedBufferWithIV.length - ivLength);
    }

}
