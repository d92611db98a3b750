/*
 * Keeps secrets from a JSON object file, mapping each id to an encrypted string held both in
 * memory and on disk. On construction it reads the file, encrypts any plain values with the chosen
 * scheme, and rewrites the file if it changed any of them. The map is replaced whole on each
 * change, so reads take a snapshot with no lock while set is synchronized. get decrypts lazily,
 * each time the returned secret is read.
 */
package com.jaltenor.fabric.common.secret;

import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.encryption.Encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class SecretStoreJsonFile implements SecretStore {
    private final AtomicReference<Map<String, String>> secrets = new AtomicReference<>(Collections.emptyMap());
    private final File path;
    private final Encryption.Type encryption;

    public SecretStoreJsonFile(File file) throws IOException {
        this(file, Encryption.Type.LOCAL_AES256IV);
    }

    @Override
    public String name() {
        return "jsonfile";
    }

    public SecretStoreJsonFile(File file, Encryption.Type encryption) throws IOException {
        this.path = file;
        this.encryption = encryption;
        // If the file cannot be opened, FileInputStream throws, and that surfaces as the
        // constructor's IOException.
        Map<String, Object> map = Json.get().fromJson(Util.toString(new FileInputStream(file)));
        HashMap<String, String> s = new HashMap<>();
        boolean needToWrite = false;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String value = entry.getValue().toString();
            // Values that are already encrypted are kept as they are, so loading the same file
            // again rewrites it at most once.
            if (encryption != Encryption.Type.NO_ENCRYPTION && !Encryption.isEncrypted(value)) {
                needToWrite = true;
                value = Encryption.encrypt(encryption, value);
            }
            s.put(entry.getKey(), value);
        }
        secrets.set(s);
        if (needToWrite) {
            write();
        }
    }

    private void write() throws IOException {
        Util.writeFile(path, Json.get().toJson(secrets.get()).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public synchronized void set(String id, byte[] plain) {
        Map<String, String> s = new HashMap<>(secrets.get());
        s.put(id, Encryption.encrypt(encryption, new String(plain)));
        // The new map is published before write, so the file gets the new entry; write replaces
        // the whole file.
        secrets.set(s);
        Util.rte(this::write);
    }

    @Override
    public Secret get(String id) {
        String s = secrets.get().get(id);
        return s == null ? null : new SecretString(() -> Encryption.decrypt(s));
    }
}
