/*
 * Encrypts and decrypts strings by tagging each ciphertext with a short prefix that names its
 * scheme, and wraps byte streams with a fixed stream marker. Type pairs each prefix with an
 * EncryptionProvider. String encryption picks a type (the first active one, a fixed plain type, or
 * the local type), prepends its prefix and lets the provider encrypt. String decryption finds the
 * type from the prefix, or from a provider that recognizes the text, and strips the prefix first.
 * Providers sit in mutable enum fields, so overrideEncryptionProvider and deactivate change every
 * later call in the process.
 */
package com.jaltenor.fabric.common.encryption;

import com.jaltenor.fabric.common.InputStreamFilterFromOutputStream;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Encryption {
    /**
     * Name of the file under Util.configDir() that holds the key for LOCAL_AES256IV.
     */
    private static final String LOCAL_KEY_FILE = ".local";
    private static final EncryptionProvider SIMPLE256 = AES256.create(Base64.decode("ebNAXjOpB4MS3IIgxR4W2hSPpO6HM2akkov8Nb37qCs="));
    private static final EncryptionProvider SIMPLE256_IV = AES256IV.create(Base64.decode("xstQa5bUF8sBsiSJPohlUBUbgOvM7XNKp6W+/23aInQ="));
    private static final EncryptionProvider SIMPLE128 = AES256.create(Base64.decode("eOI/2KAOS6Xl7+amZScDmQ=="));
    /**
     * localKey() runs during static initialization, so the key file is read or created the first
     * time this class is used.
     */
    private static final EncryptionProvider LOCAL_AES_IV = AES256IV.create(localKey());

    /**
     * Marker written ahead of every encrypted stream; the stream decrypt compares the first bytes
     * against it to tell encrypted from plain input.
     */
    private static final byte[] STREAM_ENC_PREFIX = "~encS0~".getBytes();

    /**
     * Declaration order matters, because strongest() and encryptedBy() scan values() from the top
     * and the first match wins; STRONG_AES256 and LEGACY_RIJNDEAL256 start inactive until a
     * provider is supplied.
     */
    public enum Type {
        STRONG_AES256("~encsMK0~", NOT_ACTIVE),
        PLAIN_AES256_IV("~encs2~", SIMPLE256_IV),
        PLAIN_AES256("~encs0~", SIMPLE256),
        PLAIN_AES128("~encs1~", SIMPLE128),
        LEGACY_RIJNDEAL256("", NOT_ACTIVE),
        LOCAL_AES256IV("~encL0~", LOCAL_AES_IV),
        NO_ENCRYPTION("", NONE);

        private final String prefix;
        /**
         * Not final, so overrideEncryptionProvider and deactivate can swap it at runtime.
         */
        private EncryptionProvider encryptionProvider;
        Type(String prefix, EncryptionProvider encryptionProvider) {
            this.prefix = prefix;
            this.encryptionProvider = encryptionProvider;
        }

        /**
         * Succeeds only while the type holds NOT_ACTIVE, so a second override throws unless
         * deactivate() has reset the type in between.
         */
        public void overrideEncryptionProvider(EncryptionProvider encryptionProvider) {
            if (this.encryptionProvider != NOT_ACTIVE) {
                throw new RuntimeException("EncryptionProvider was already set");
            } else {
                this.encryptionProvider = encryptionProvider;
            }
        }

        /**
         * With the defaults STRONG_AES256 is inactive, so PLAIN_AES256_IV is returned; after
         * STRONG_AES256 is overridden it wins instead. NONE reports active, so the final return is
         * reached only if NO_ENCRYPTION has been deactivated.
         */
        private static Type strongest() {
            for (Type t : Type.values()) {
                if (t.encryptionProvider.isActive()) {
                    return t;
                }
            }
            return NO_ENCRYPTION;
        }

        /**
         * Afterwards strongest() skips this type, and encrypting or decrypting with it throws
         * INACTIVE_PROVIDER.
         */
        public void deactivate() {
            encryptionProvider = NOT_ACTIVE;
        }

        public boolean isActive() {
            return encryptionProvider != NOT_ACTIVE;
        }

        public String provider() {
            return encryptionProvider.provider();
        }
    }

    /**
     * A type matches when its non-empty prefix starts s, or when its active provider claims s
     * through encryptedByMe. For example "~encs0~abc" maps to PLAIN_AES256, and text that matches
     * nothing maps to NO_ENCRYPTION. s must be non-null, because startsWith is called on it.
     */
    private static Type encryptedBy(String s) {
        for (Type t : Type.values()) {
            if (!Util.isEmpty(t.prefix) && s.startsWith(t.prefix) || (t.encryptionProvider.isActive() && t.encryptionProvider.encryptedByMe(s))) {
                return t;
            }
        }
        return Type.NO_ENCRYPTION;
    }

    public static boolean isEncrypted(String encrypted) {
        return encryptedBy(encrypted) != Type.NO_ENCRYPTION;
    }

    /**
     * The result yields STREAM_ENC_PREFIX first, then the data as it comes out of an AES256IV
     * encryption stream built from key. The marker is copied so the returned stream never holds
     * the shared array.
     */
    public static InputStream encrypt(InputStream plainDataStream, byte[] key) {
        InputStream res = Util.rte(() -> new InputStreamFilterFromOutputStream(plainDataStream, AES256IV.create(key)::encryptionStream));
        InputStream encPrefix = new ByteArrayInputStream(Arrays.copyOf(STREAM_ENC_PREFIX, STREAM_ENC_PREFIX.length));
        return new SequenceInputStream(encPrefix, res);
    }

    /**
     * Reads one marker-sized block, then takes one of three paths: short input, marked ciphertext,
     * or unmarked plain data.
     */
    public static InputStream decrypt(InputStream encryptedDataStream, byte[] key) {
        final byte[] prefix = new byte[STREAM_ENC_PREFIX.length];
        return Util.rte(() -> {
            int read = Util.readStreamBlock(encryptedDataStream, prefix);
            // A block shorter than the marker means the input ended early; those bytes are
            // returned unchanged, so a 3-byte input comes back as the same 3 bytes.
            if (read < STREAM_ENC_PREFIX.length) {
                return new ByteArrayInputStream(prefix, 0, read);
            } else if (Arrays.equals(STREAM_ENC_PREFIX, prefix)) {
                // The marker has already been consumed, so only the bytes after it reach the
                // decryption stream.
                return AES256IV.create(key).decryptionStream(encryptedDataStream);
            } else {
                // No marker was found: the stream is treated as plain data, and the bytes already
                // read are put back ahead of the rest so the caller sees the whole input.
                InputStream encPrefix = new ByteArrayInputStream(prefix);
                return new SequenceInputStream(encPrefix, encryptedDataStream);
            }
        });
    }

    /**
     * Null or empty input comes back unchanged. Unrecognized text resolves to NO_ENCRYPTION, whose
     * provider returns it as is, so decrypting plain text has no effect. A type matched only
     * through encryptedByMe has an empty prefix, so the whole string goes to its provider.
     */
    public static String decrypt(String encrypted) {
        if (Util.isEmpty(encrypted)) {
            return encrypted;
        }
        Type type = encryptedBy(encrypted);
        return type.encryptionProvider.decrypt(encrypted.substring(type.prefix.length()));
    }

    public static String encrypt(String plainText) {
        return encrypt(Type.strongest(), plainText);
    }

    /**
     * No fallback applies here: a type whose provider is NOT_ACTIVE throws, and NO_ENCRYPTION
     * returns the plain text with no prefix.
     */
    public static String encrypt(Type type, String plainText) {
        return type.prefix + type.encryptionProvider.encrypt(plainText);
    }

    public static String plainEncrypt(String plainText) {
        // Chooses the 256-bit IV type when AES256 reports unlimited strength, and the 128-bit type
        // otherwise.
        Type type = AES256.unlimitedStrength() ? Type.PLAIN_AES256_IV : Type.PLAIN_AES128;
        return type.prefix + type.encryptionProvider.encrypt(plainText);
    }

    public static String localEncrypt(String plainText) {
        Type type = Type.LOCAL_AES256IV;
        return type.prefix + type.encryptionProvider.encrypt(plainText);
    }

    /**
     * A missing config directory raises IllegalArgumentException, and the catch below turns that
     * into a random key that is never saved, so local ciphertext from that run cannot be decrypted
     * after a restart. A non-empty key file is used as is. An empty or new file gets a fresh
     * random key.
     */
    private synchronized static byte[] localKey() {
        try {
            File localKeyFile = Util.configDir().resolve(LOCAL_KEY_FILE).toFile();
            if (!Files.exists(localKeyFile.toPath().getParent())) {
                throw new IllegalArgumentException("Path for local key not found");
            }
            return Util.rte(() -> {
                if (localKeyFile.exists()) {
                    // An existing but empty file falls through and receives a newly generated key.
                    if (localKeyFile.length() > 0) {
                        return Files.readAllBytes(localKeyFile.toPath());
                    }
                } else if (!localKeyFile.createNewFile()) {
                    throw new RuntimeException("Failed to create file " + localKeyFile);
                }
                byte[] k = AES256.randomKey();
                Files.write(localKeyFile.toPath(), k);
                try {
                    // Only file systems with DOS attributes support this; elsewhere the exception
                    // is ignored and the key is still returned.
                    Files.setAttribute(localKeyFile.toPath(), "dos:hidden", Boolean.TRUE, LinkOption.NOFOLLOW_LINKS);
                } catch (Exception ignored) {
                }
                // On a POSIX file system the permission set becomes owner-read only. The view is
                // null on file systems without POSIX attributes.
                PosixFileAttributeView attrView = Files.getFileAttributeView(localKeyFile.toPath(), PosixFileAttributeView.class);
                if (attrView != null) {
                    Set<PosixFilePermission> perms = new HashSet<>();
                    perms.add(PosixFilePermission.OWNER_READ);
                    attrView.setPermissions(perms);
                }
                return k;
            });
        } catch (IllegalArgumentException iae) {
            Log.a(Encryption.class).warn("Failed to load local key. Using temp key", iae);
            return AES256.randomKey();
        }
    }

    /**
     * Identity provider: every method returns its input, and it inherits isActive() == true, so
     * NO_ENCRYPTION counts as active.
     */
    private static EncryptionProvider NONE = new EncryptionProvider() {
        @Override
        public byte[] encrypt(byte[] plainBuffer) {
            return plainBuffer;
        }

        @Override
        public byte[] decrypt(byte[] encryptedBuffer) {
            return encryptedBuffer;
        }

        @Override
        public OutputStream encryptionStream(OutputStream plainDataStream) {
            return plainDataStream;
        }

        @Override
        public InputStream decryptionStream(InputStream encryptedDataStream) {
            return encryptedDataStream;
        }

        @Override
        public String provider() {
            return "NONE";
        }

        @Override
        public String encrypt(String plainText) {
            return plainText;
        }

        @Override
        public String decrypt(String encryptedText) {
            return encryptedText;
        }
    };

    private static final String INACTIVE_PROVIDER = "Inactive provider";

    /**
     * Sentinel that Type compares by identity; isActive() is false and every operation throws.
     */
    private static EncryptionProvider NOT_ACTIVE = new EncryptionProvider() {
        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public String provider() {
            return "NONE";
        }

        @Override
        public byte[] encrypt(byte[] plainBuffer) {
            throw new RuntimeException(INACTIVE_PROVIDER);
        }

        @Override
        public byte[] decrypt(byte[] encryptedBuffer) {
            throw new RuntimeException(INACTIVE_PROVIDER);
        }

        @Override
        public String encrypt(String plainText) {
            throw new RuntimeException(INACTIVE_PROVIDER);
        }

        @Override
        public String decrypt(String encryptedText) {
            throw new RuntimeException(INACTIVE_PROVIDER);
        }

        @Override
        public OutputStream encryptionStream(OutputStream plainDataStream) {
            throw new RuntimeException(INACTIVE_PROVIDER);
        }

        @Override
        public InputStream decryptionStream(InputStream encryptedDataStream) {
            throw new RuntimeException(INACTIVE_PROVIDER);
        }
    };
}
