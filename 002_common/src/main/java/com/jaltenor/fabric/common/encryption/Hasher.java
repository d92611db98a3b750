/*
 * Hashes byte arrays or strings with the MessageDigest algorithm named by each constant, using a
 * new digest per call. The secured constants also feed a key from a process-wide supplier after
 * the inputs, so the same input hashes differently under different keys. strongest() walks
 * declaration order to return the first enabled constant of the requested kind, and the static
 * block disables both SHA-512/256 constants when the platform cannot supply that algorithm.
 */
package com.jaltenor.fabric.common.encryption;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.Supplier;

public enum Hasher {
    SHA512_256Secure("SHA-512/256", true),
    SHA512Secure("SHA-512", true),
    SHA256Secure("SHA-256", true),
    SHA512_256("SHA-512/256"),
    SHA512("SHA-512"),
    SHA256("SHA-256"),
    SHA1("SHA-1"),
    MD5("MD5");


    private static final byte[] EMPTY = new byte[0];

    // Until a key provider is set, warns once and then hashes without a key
    private static Supplier<byte[]> secureKeyProvider = () -> {
        Hasher.secureKeyProvider = () -> EMPTY;
        Log.a(Hasher.class).warn("No secured key found! Hashing without key");
        return EMPTY;
    };

    /**
     * Replaces the supplier for every later secured hash in the process, including the warn-once
     * default.
     */
    public static void setSecureKeyProvider(Supplier<byte[]> sp) {
        secureKeyProvider = sp;
    }

    public static Hasher strongest() {
        return strongest(false);
    }

    /**
     * Constants are listed strongest first. If SHA-512/256 is unavailable, strongest(true) returns
     * SHA512Secure and strongest(false) returns SHA512; MD5 is the result only when no constant of
     * the kind is enabled.
     */
    public static Hasher strongest(boolean secured) {
        for (Hasher h : values()) {
            if (h.secured == secured && h.enabled) {
                return h;
            }
        }
        return MD5;
    }

    final String algorithmName;
    final boolean secured;
    /**
     * Not final so the static block can switch off algorithms the runtime lacks.
     */
    boolean enabled = true;

    static {
        try {
            // Probes once, when the enum is initialized; the digest itself is discarded.
            MessageDigest.getInstance("SHA-512/256");
        } catch (Throwable ex) {
            SHA512_256Secure.enabled = SHA512_256.enabled = false;
            Log.a(Hasher.class).warn("Failed to load BouncyCastleProvider. SHA-512/256 may not work");
        }
    }

    Hasher(String algorithmName) {
        this(algorithmName, false);
    }

    Hasher(String algorithmName, boolean secured) {
        this.algorithmName = algorithmName;
        this.secured = secured;
    }

    private MessageDigest digest() {
        // A new MessageDigest per call, so concurrent hashes never share digest state.
        return Util.rte(() -> MessageDigest.getInstance(algorithmName));
    }

    public String provider() {
        return digest().getProvider().getName();
    }

    /**
     * Null inputs are skipped, and the key is fed after all inputs. Updates concatenate, so
     * hash({1,2},{3}) equals hash({1},{2,3}).
     */
    public byte[] hash(byte[]... inputs) {
        final MessageDigest md = digest();
        for (byte[] input : inputs) {
            if (input != null) {
                md.update(input);
            }
        }
        if (secured) {
            md.update(secureKeyProvider.get());
        }
        return md.digest();
    }

    public String hashToString(byte[]... inputs) {
        return bytesToHex(hash(inputs));
    }

    /**
     * Each string is encoded as UTF-8 and null entries are skipped. As with the byte form,
     * ("ab","c") and ("a","bc") give the same hash.
     */
    public byte[] hash(String... inputs) {
        final MessageDigest md = digest();
        for (String input : inputs) {
            if (input != null) {
                md.update(input.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (secured) {
            md.update(secureKeyProvider.get());
        }
        return md.digest();
    }

    public String hashToString(String... parts) {
        return bytesToHex(hash(parts));
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. For example 0x3F gives v=63,
     * 63>>>4=3 and 63&0x0F=15, so "3F"; the mask turns -1 into 255, which gives "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
