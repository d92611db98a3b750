// Stand-in for the legacy Rijndael-256 encryption, written for this repo: the legacy scheme's key, IV
// and mode are the maker's and not in this repository, so this provider recognises no value as its own
// and refuses to encrypt or decrypt. It lets the code that registers the legacy scheme run.
package com.jaltenor.legacy;

import com.jaltenor.fabric.common.encryption.EncryptionProvider;

public class LegacyRijndael256 implements EncryptionProvider {

    @Override
    public byte[] encrypt(byte[] plainBuffer) {
        throw new UnsupportedOperationException("The legacy Rijndael-256 key is not available");
    }

    @Override
    public byte[] decrypt(byte[] encryptedBuffer) {
        throw new UnsupportedOperationException("The legacy Rijndael-256 key is not available");
    }

    @Override
    public String provider() {
        return "LEGACY_RIJNDAEL256";
    }
}
