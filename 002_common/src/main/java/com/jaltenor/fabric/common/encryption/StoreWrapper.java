/*
 * Loads a Java KeyStore from a file when constructed and exposes its settings and entries.
 * KeyStoreWrapper resolves path, password and type from its arguments or the javax.net.ssl key
 * store system properties, and writes supplied arguments back into those properties, so building
 * one changes JVM-wide settings. It can also add a key and rewrite the store file.
 * TrustStoreWrapper does the same for a trust store, with property names chosen by the caller and
 * the platform's default keystore type.
 */
package com.jaltenor.fabric.common.encryption;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;

public class StoreWrapper {
    private static final Log log = Log.a(StoreWrapper.class);

    private final String path;

    private final String pwd;

    private final String type;

    private final KeyStore ks;

    /**
     * The store is loaded immediately, so a bad path, password or type fails the constructor.
     */
    protected StoreWrapper(String path, String pwd, String type) {
        this.path = path;
        this.pwd = pwd;
        this.type = type;
        ks = loadKeyStore(path, pwd, type);
    }

    public String getPath() {
        return path;
    }

    public String getKeyStorePassword() {
        return pwd;
    }

    public String getType() {
        return type;
    }

    public KeyStore getKeyStore() {
        return ks;
    }

    /**
     * KeyStore returns null for an unknown alias; checked exceptions go through Util.rte.
     */
    public Certificate getCertificate(String alias) {
        return Util.rte(() -> ks.getCertificate(alias));
    }

    public String encode(Certificate certificate) {
        return Util.rte(() -> Base64.encode(certificate.getEncoded()));
    }

    public static class KeyStoreWrapper extends StoreWrapper {

        private static KeyStoreWrapper defaultInstance;

        public static final String KEY_STORE_LOCATION_PROPERTY_NAME = "javax.net.ssl.keyStore";
        public static final String KEY_STORE_PASSWORD_PROPERTY_NAME = "javax.net.ssl.keyStorePassword";
        private static final String KEY_STORE_TYPE_PROPERTY_NAME = "javax.net.ssl.keyStoreType";

        /**
         * Lazily built from the system properties; synchronized so only one default is created,
         * and later property changes do not affect it.
         */
        public static synchronized KeyStoreWrapper def() {
            if (defaultInstance == null) {
                defaultInstance = new KeyStoreWrapper();
            }
            return defaultInstance;
        }

        private KeyStoreWrapper() {
            this(null, null, null);
        }

        public KeyStoreWrapper(String keyStorePath, String keyStorePassword, String keyStoreType) {
            // path, pwd and type run before the superclass loads the store, and each may set a
            // system property as a side effect.
            super(path(keyStorePath), pwd(keyStorePassword), type(keyStoreType));
        }

        public Key getKey(String alias) throws Exception {
            return getKey(alias, getKeyStorePassword());
        }

        public Key getKey(String alias, String internalPassword) throws Exception {
            // An empty internal password falls back to the store password.
            return getKeyStore().getKey(alias, Util.isEmpty(internalPassword) ? getKeyStorePassword().toCharArray() : internalPassword.toCharArray());
        }

        /**
         * Any failure is logged and reported as false, not thrown.
         */
        public boolean isAliasExist(String alias) {
            try {
                return getKeyStore().containsAlias(alias);
            } catch (Throwable e) {
                log.error("error while trying to look for alias {} in KeyStore", alias, e);
                return false;
            }
        }

        /**
         * The entry is added in memory and then the whole store is rewritten to getPath() under
         * the store password. If writing fails, the entry stays in memory only, and the stream is
         * closed either way.
         */
        public void addKey(Key key, String alias, String internalPassword) throws Exception {
            FileOutputStream outputStream = null;
            try {
                getKeyStore().setKeyEntry(alias, key, Util.isEmpty(internalPassword) ? getKeyStorePassword().toCharArray() : internalPassword.toCharArray(), null);
                outputStream = new FileOutputStream(getPath());
                getKeyStore().store(outputStream, getKeyStorePassword().toCharArray());
            } finally {
                Util.safeClose(outputStream);
            }
        }

        /**
         * An empty or null argument means the system property is read; a given path also
         * overwrites that property.
         */
        private static String path(String keyStorePath) {
            final String p;
            if (Util.isEmpty(keyStorePath)) {
                p = System.getProperty(KEY_STORE_LOCATION_PROPERTY_NAME);
            } else {
                p = keyStorePath;
                System.setProperty(KEY_STORE_LOCATION_PROPERTY_NAME, keyStorePath);
            }
            return p;
        }

        /**
         * Unlike path and type, only null falls back to the property, so an empty password is kept
         * and written to the property.
         */
        private static String pwd(String keyStorePassword) {
            final String p;
            if (keyStorePassword == null) {
                p = System.getProperty(KEY_STORE_PASSWORD_PROPERTY_NAME);
            } else {
                p = keyStorePassword;
                System.setProperty(KEY_STORE_PASSWORD_PROPERTY_NAME, keyStorePassword);
            }
            return p;
        }

        /**
         * With neither argument nor property set, the result is "JCEKS" and the property is left
         * unset. A given argument is used and stored in the property; otherwise the property value
         * is used.
         */
        private static String type(String keyStoreType) {
            final String t;
            if (Util.isEmpty(keyStoreType) && Util.isEmpty(System.getProperty(KEY_STORE_TYPE_PROPERTY_NAME))) {
                t = "JCEKS";
            } else if (!Util.isEmpty(keyStoreType)) {
                t = keyStoreType;
                System.setProperty(KEY_STORE_TYPE_PROPERTY_NAME, keyStoreType);
            } else {
                t = System.getProperty(KEY_STORE_TYPE_PROPERTY_NAME);
            }
            return t;
        }
    }

    public static class TrustStoreWrapper extends StoreWrapper {
        public static TrustStoreWrapper of() {
            // The computed default path and password are non-empty in the usual case, so they are
            // written into the standard trust store properties.
            return of(defaultPath(), "javax.net.ssl.trustStore", defaultPwd(), "javax.net.ssl.trustStorePassword");
        }

        public static TrustStoreWrapper of(String trustStorePath, String trustStoreProperty, String trustStorePassword, String trustStorePasswordProperty) {
            return new TrustStoreWrapper(trustStorePath, trustStoreProperty, trustStorePassword, trustStorePasswordProperty);
        }

        private TrustStoreWrapper(String trustStorePath, String trustStoreProperty, String trustStorePassword, String trustStorePasswordProperty) {
            // The type always comes from KeyStore.getDefaultType(); no property is consulted.
            super(path(trustStorePath, trustStoreProperty), pwd(trustStorePassword, trustStorePasswordProperty), KeyStore.getDefaultType());
        }

        /**
         * An empty path means the caller-named property is read; a given path is written into that
         * property.
         */
        private static String path(String trustStorePath, String trustStoreProperty) {
            final String path;
            if (Util.isEmpty(trustStorePath)) {
                path = System.getProperty(trustStoreProperty);
                defaultPath();
            } else {
                path = trustStorePath;
                System.setProperty(trustStoreProperty, trustStorePath);
            }
            return path;
        }

        /**
         * As with the key store, only a null password falls back to the property.
         */
        private static String pwd(String trustStorePassword, String trustStorePasswordProperty) {
            final String pwd;
            if (trustStorePassword == null) {
                pwd = System.getProperty(trustStorePasswordProperty);
            } else {
                pwd = trustStorePassword;
                System.setProperty(trustStorePasswordProperty, trustStorePassword);
            }
            return pwd;
        }

        /**
         * Uses JAVA_HOME/jre when it exists, otherwise the java.home value. In lib/security it
         * prefers jssecacerts when that file exists and is readable, otherwise cacerts. Util.def
         * then chooses between the javax.net.ssl.trustStore environment value and the computed
         * file.
         */
        private static String defaultPath() {
            File jreHome = Paths.get(Util.env("JAVA_HOME"), "jre").toFile();
            if (!jreHome.exists()) {
                jreHome = Paths.get(Util.env("java.home")).toFile();
            }

            String home = jreHome.getAbsolutePath();
            File f = Paths.get(home, "lib", "security", "jssecacerts").toFile();
            if (!f.exists() || !f.canRead()) {
                f = Paths.get(home, "lib", "security", "cacerts").toFile();
            }
            return Util.def(Util.env("javax.net.ssl.trustStore"), f.getAbsolutePath());
        }

        private static String defaultPwd() {
            // Util.def chooses between the environment value and the literal "changeit".
            return Util.def(Util.env("javax.net.ssl.trustStorePassword"), "changeit");
        }
    }

    /**
     * path and pwd must be non-null, since FileInputStream and toCharArray are called on them;
     * try-with-resources closes the file once loading ends.
     */
    private static KeyStore loadKeyStore(String path, String pwd, String type) {
        return Util.rte(() -> {
            try ( FileInputStream fis = new FileInputStream(path)) {
                KeyStore ks = KeyStore.getInstance(type);
                ks.load(fis, pwd.toCharArray());
                return ks;
            }
        });
    }
}
