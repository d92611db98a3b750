/*
 * Builds a TLS socket factory whose key manager always picks one fixed alias, so the key and
 * certificate chain stored under that alias are the ones offered. getSSLSocketFactory loads a
 * default-algorithm KeyManagerFactory from the wrapped key store and its password and takes its
 * X509 key manager. It wraps that manager in AliasKeyManager, which answers every alias question
 * with the fixed alias and hands key and chain lookups back to the wrapped manager.
 */
package com.jaltenor.fabric.common.tcp;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.encryption.StoreWrapper;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

/**
 * Server-side TLS whose key manager always serves the key and certificate chain stored under one
 * alias of a key store.
 */
public class SSLAliasSocketFactory {
    private final String alias;
    private final StoreWrapper.KeyStoreWrapper keyStoreWrapper;

    public SSLAliasSocketFactory(String alias, StoreWrapper.KeyStoreWrapper keyStoreWrapper) {
        this.alias = alias;
        this.keyStoreWrapper = keyStoreWrapper;
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return Util.rte(() -> {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password is also used to recover the private keys held in the store.
            kmf.init(keyStoreWrapper.getKeyStore(), keyStoreWrapper.getKeyStorePassword().toCharArray());
            X509KeyManager keys = null;
            // If more than one X509 manager is returned, the last one found is kept.
            for (KeyManager km : kmf.getKeyManagers()) {
                if (km instanceof X509KeyManager) {
                    keys = (X509KeyManager) km;
                }
            }
            SSLContext sc = SSLContext.getInstance(SSLConnections.TLS);
            // Null trust managers make the context fall back to the installed default trust
            // managers for checking peer certificates.
            sc.init(new KeyManager[]{new AliasKeyManager(keys)}, null, new SecureRandom());
            return sc.getSocketFactory();
        });
    }

    /**
     * An inner class, so it can read the outer alias field. Every choose and get-aliases method
     * returns that alias whatever key type, issuers, socket or engine it is given.
     */
    private class AliasKeyManager extends X509ExtendedKeyManager {
        private final X509KeyManager keys;

        AliasKeyManager(X509KeyManager keys) {
            this.keys = keys;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[]{alias};
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return alias;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return new String[]{alias};
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return alias;
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return alias;
        }

        /**
         * This parameter shadows the field. It is the alias the TLS stack received from a choose
         * method above.
         */
        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return keys.getCertificateChain(alias);
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return keys.getPrivateKey(alias);
        }
    }
}
