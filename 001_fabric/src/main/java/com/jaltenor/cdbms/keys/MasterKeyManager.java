package com.jaltenor.cdbms.keys;

import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.encryption.AES256;
import com.jaltenor.fabric.common.encryption.AES256IV;
import com.jaltenor.fabric.common.encryption.Base64;
import com.jaltenor.fabric.common.encryption.Encryption;
import com.jaltenor.fabric.common.encryption.EncryptionProvider;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Activates new master keys and reloads them on every node in two phases: phase 1 loads every
 * stored key, so the node reads values encrypted with any of them; phase 2 switches the node's
 * encryption to the active key. The keys live in the security keyspace's master_keys table, each
 * encrypted with this node's local key (store type STRIPE_AES). Values encrypted with a master key
 * carry the strong encryption prefix and the key's name, so older keys keep decrypting them.
 */
public class MasterKeyManager {
    private static final Log log = Log.a(MasterKeyManager.class);
    private static final MasterKeyManager INSTANCE = new MasterKeyManager();

    private final MasterKeyProvider provider = new MasterKeyProvider();
    private volatile boolean loaded;

    private MasterKeyManager() {
    }

    public static MasterKeyManager instance() {
        return INSTANCE;
    }

    /**
     * Loads the stored keys and switches to the active one, once; called before the server's
     * secrets are read, as soon as the system DB is open.
     */
    public void load() {
        if (loaded || InternalDb.instance == null) return;
        synchronized (this) {
            if (loaded) return;
            reloadPhase1();
            reloadPhase2(true);
            loaded = true;
        }
    }

    /**
     * Generates a key with the generator type, stores it with the store type under the name and
     * makes it the active key; the remote IP, user and version are recorded with it.
     */
    public synchronized void activateNewKey(String generatorType, String storeType, String name, String args, String remoteIp,
                                            String user, String version) {
        MasterKeyGeneratorType generator = type(MasterKeyGeneratorType.class, generatorType, "generator");
        MasterKeyStoreType store = type(MasterKeyStoreType.class, storeType, "store");
        if (Util.isEmpty(name) || name.contains(":")) {
            throw new CdbmsException("Invalid key name '" + name + "': it must be non-empty and without ':'");
        }
        if (InternalDb.instance.execute("SELECT 1 FROM " + table() + " WHERE name = ?", List.of(name)).first().isPresent()) {
            throw new CdbmsException("Master key '" + name + "' already exists");
        }
        byte[] key = switch (generator) {
            case JAVA_AES -> AES256.randomKey();
        };
        String stored = switch (store) {
            case STRIPE_AES -> Encryption.localEncrypt(Base64.encode(key));
        };
        InternalDb.instance.execute("UPDATE " + table() + " SET active = 0", List.of());
        InternalDb.instance.execute("INSERT INTO " + table() + " (name, generator_type, store_type, key_value, args, created_by, remote_ip, version, created_time, active)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 1)",
                Arrays.asList(name, generator.name(), store.name(), stored, args, user, remoteIp, version, System.currentTimeMillis()));
        provider.keys.put(name, AES256IV.create(key));
        log.info("Master key '{}' was created by {} from {} and is the active key", name, user, remoteIp);
    }

    /**
     * Reloads the keys and returns how many items were reloaded.
     */
    public synchronized int reloadPhase1() {
        List<InternalDbResult.InternalDbRow> rows = InternalDb.instance.execute("SELECT name, store_type, key_value FROM " + table(), List.of()).stream().toList();
        for (InternalDbResult.InternalDbRow row : rows) {
            MasterKeyStoreType store = type(MasterKeyStoreType.class, row.getString("store_type"), "store");
            byte[] key = switch (store) {
                case STRIPE_AES -> Base64.decode(Encryption.decrypt(row.getString("key_value")));
            };
            provider.keys.put(row.getString("name"), AES256IV.create(key));
        }
        return rows.size();
    }

    /**
     * With activate, new values are encrypted with the key marked active in the system DB.
     */
    public synchronized void reloadPhase2(boolean activate) {
        if (!activate) return;
        String active = InternalDb.instance.execute("SELECT name FROM " + table() + " WHERE active = 1", List.of()).first()
                .map(r -> r.getString("name")).orElse(null);
        if (active == null) return;
        if (!provider.keys.containsKey(active)) reloadPhase1();
        provider.active = active;
        if (!Encryption.Type.STRONG_AES256.isActive()) {
            Encryption.Type.STRONG_AES256.overrideEncryptionProvider(provider);
        }
        log.info("Master key '{}' is active", active);
    }

    private static String table() {
        return ClusterUtil.getAuthKeyspace() + ".master_keys";
    }

    private static <E extends Enum<E>> E type(Class<E> type, String value, String what) {
        try {
            return Enum.valueOf(type, value.toUpperCase());
        } catch (RuntimeException e) {
            throw new CdbmsException("Unknown master key " + what + " type '" + value + "', expected one of " + Arrays.toString(type.getEnumConstants()));
        }
    }

    /**
     * Encrypts with the active key, prefixing its name ("name:"), and decrypts with the key a value
     * names.
     */
    private static class MasterKeyProvider implements EncryptionProvider {
        private final Map<String, EncryptionProvider> keys = new ConcurrentHashMap<>();
        private volatile String active;

        @Override
        public String encrypt(String plainText) {
            if (Util.isEmpty(plainText)) return plainText;
            return active + ":" + activeProvider().encrypt(plainText);
        }

        @Override
        public String decrypt(String encryptedText) {
            if (Util.isEmpty(encryptedText)) return encryptedText;
            int i = encryptedText.indexOf(':');
            return key(i < 0 ? "" : encryptedText.substring(0, i)).decrypt(encryptedText.substring(i + 1));
        }

        @Override
        public byte[] encrypt(byte[] plainBuffer) {
            byte[] name = (active + ":").getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = activeProvider().encrypt(plainBuffer);
            byte[] out = Arrays.copyOf(name, name.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, name.length, encrypted.length);
            return out;
        }

        @Override
        public byte[] decrypt(byte[] encryptedBuffer) {
            int i = 0;
            while (i < encryptedBuffer.length && encryptedBuffer[i] != ':') i++;
            if (i == encryptedBuffer.length) throw new IllegalArgumentException("The value names no master key");
            String name = new String(encryptedBuffer, 0, i, StandardCharsets.UTF_8);
            return key(name).decrypt(Arrays.copyOfRange(encryptedBuffer, i + 1, encryptedBuffer.length));
        }

        @Override
        public String provider() {
            return "MASTER_KEY";
        }

        private EncryptionProvider activeProvider() {
            if (active == null) throw new IllegalStateException("No master key is active");
            return key(active);
        }

        private EncryptionProvider key(String name) {
            EncryptionProvider p = keys.get(name);
            if (p == null) throw new IllegalStateException("Unknown master key '" + name + "'");
            return p;
        }
    }
}
