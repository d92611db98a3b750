/*
 * Routes secret reads and writes to secret stores keyed by lowercased store name. The registry
 * starts with only the environment store. The map is swapped whole through an atomic reference, so
 * get reads a snapshot without locking, while reset, add and set are synchronized. An id of the
 * form store:name goes straight to the named store. For any other id, or one whose prefix names no
 * registered store, reads try the stores in map order and writes go to the first store.
 */
package com.jaltenor.fabric.common.secret;

import com.jaltenor.fabric.common.Util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("WeakerAccess")
public class SecretManager {

    private static final AtomicReference<Map<String, SecretStore>> secretStores = new AtomicReference<>(init());

    private static Map<String, SecretStore> init() {
        SecretStoreEnv sse = new SecretStoreEnv();
        return Util.map(sse.name().toLowerCase(), sse);
    }


    public static synchronized void reset() {
        secretStores.set(init());
    }

    /**
     * The new store goes first, so it is tried before older ones. If its name is already taken,
     * putAll puts the older store back under that key, so the earlier registration keeps the name.
     */
    public static synchronized void add(SecretStore secretStore) {
        Map<String, SecretStore> m = new LinkedHashMap<>();
        m.put(secretStore.name().toLowerCase(), secretStore);
        m.putAll(secretStores.get());
        secretStores.set(m);
    }

    /**
     * Example: "JsonFile:db:pw" gives ["jsonfile", "db:pw"], and an id with no colon gives null.
     */
    static String[] sid(String id) {
        //id in the format sm:id, where sm is secret manager name.
        String[] sid = id.split(":", 2);
        if (sid.length != 2) return null;
        sid[0] = sid[0].toLowerCase();
        return sid;
    }

    public static Secret get(String id) {
        // Return secret from the registered provider
        final Map<String, SecretStore> stores = secretStores.get();
        String[] sid = sid(id);
        if (sid != null) {
            SecretStore ss = stores.get(sid[0]);
            if (ss != null) {
                // A matching prefix is final: a null from that store is returned as is, with no
                // fallback scan.
                return ss.get(sid[1]);
            }
        }
        RuntimeException ee = null;
        // Each store is asked for the full id, prefix included, and the first non-null answer
        // wins. The last exception is rethrown only when no store had the secret.
        for (SecretStore secretStore : stores.values()) {
            try {
                Secret s = secretStore.get(id);
                if (s == null) continue;
                return s;
            } catch (RuntimeException e) {
                ee = e;
            }
        }
        if (ee != null)
            throw ee;
        return null;
    }

    public static synchronized void set(String id, byte[] secret) {
        // Set the new secret value in the store
        final Map<String, SecretStore> stores = secretStores.get();
        SecretStore ss = null;
        String[] sid = sid(id);
        if (sid != null) {
            ss = stores.get(sid[0]);
            if (ss != null) {
                ss.set(sid[1], secret);
                return;
            }
        }
        if (ss == null) {
            // The map is never empty, so this is the most recently added store, or the environment
            // store after init or reset.
            ss = secretStores.get().values().iterator().next();
        }
        ss.set(id, secret);
    }
}
