/*
 * Wraps plain sockets in TLS, on the server or client side, through one process-wide generator
 * held in Factory.factory. The static helpers delegate to whichever generator is installed at the
 * time of the call, and the two static switch methods replace it with a fresh instance.
 * SSLConnectionsFactory builds each side's SSLSocketFactory on first use and reuses it for the
 * life of that instance. One generator makes its own certificate at first server use, and its
 * client side accepts only certificates whose issuer name equals that fixed name. The other
 * generator uses the JVM default factories or a key store alias.
 */
package com.jaltenor.fabric.common.tcp;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.encryption.StoreWrapper;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

public interface SSLConnections {

    /**
     * Protocol name passed to SSLContext.getInstance by SemiSecureSSLGenerator.
     */
    String TLS = "TLSv1.2";

    static Socket wrapServer(Socket socket) throws IOException {
        return Factory.factory.wrap(socket);
    }

    static Socket wrapClient(Socket socket, String host, int port) throws IOException {
        return Factory.factory.wrap(socket, host, port);
    }

    static Socket connect(String host, int port) throws IOException {
        // Opens the plain TCP connection first, then layers the TLS client side over it, passing
        // the same host and port to the session.
        return wrapClient(new Socket(host, port), host, port);
    }

    /**
     * Factory for networking infrastructure
     */
    class Factory {
        /**
         * Starts out as the generator with its own certificate, and is replaced only by the two
         * static switch methods below, which do not synchronize.
         */
        static SSLConnections factory = new SemiSecureSSLGenerator();
    }

    /**
     * Use local self signed certificate
     */

    static void semiSecureSSLGenerator() {
        // Installing a new instance drops the socket factories cached by the old one, so the next
        // wrap builds them again.
        Factory.factory = new SemiSecureSSLGenerator();
    }


    /**
     * Use the system's default SSL generator
     * @param alias alias to be used as ssl identity
     * @param keyWrapper key store to lookup for identity
     */
    static void defaultSSLGenerator(String alias, StoreWrapper.KeyStoreWrapper keyWrapper) {
        // With a null alias the key store is not consulted and the server side uses the JVM
        // default factory.
        Factory.factory = new DefaultSSLGenerator(alias, keyWrapper);
    }

    Socket wrap(Socket socket) throws IOException;

    Socket wrap(Socket socket, String host, int port) throws IOException;

    abstract class SSLConnectionsFactory implements SSLConnections {

        private SSLSocketFactory serverSocketFactory = null, clientSocketFactory = null;

        public Socket wrap(Socket socket) throws IOException {
            try {
                // The lock is the class object, shared by every instance and subclass, so
                // first-time factory builds are serialized across all generators.
                synchronized (SSLConnectionsFactory.class) {
                    if (serverSocketFactory == null) {
                        serverSocketFactory = SSLConnectionsFactory.this.serverSocketFactory();
                    }
                }
                // Wraps in server mode with no peer host, and the true flag makes closing the TLS
                // socket also close the plain one.
                return serverSocketFactory.createSocket(socket, null, true);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        public Socket wrap(Socket socket, String host, int port) throws IOException {
            try {
                synchronized (SSLConnectionsFactory.class) {
                    if (clientSocketFactory == null) {
                        clientSocketFactory = SSLConnectionsFactory.this.clientSocketFactory();
                    }
                }
                // Client mode passes host and port to the TLS session, and as on the server side
                // the plain socket closes with the wrapper.
                return clientSocketFactory.createSocket(socket, host, port, true);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        protected abstract SSLSocketFactory serverSocketFactory() throws Exception;

        protected abstract SSLSocketFactory clientSocketFactory() throws Exception;
    }

    // Factories

    class SemiSecureSSLGenerator extends SSLConnectionsFactory {
        /**
         * Subject and issuer name of the generated certificate, and the exact issuer string the
         * client side requires.
         */
        private static final String CERT_VALUES = "CN=K2View, OU=K2View, O=K2View, C=US";
        private static final int CERT_KEY_SIZE = 2048;
        private static final String CERT_KEY_TYPE = "RSA";
        private static final String CERT_SIG_ALG = "SHA256WithRSA";
        private static final long VALIDITY_DAYS = 3650L; //ten years
        private static final String SERVER_ALIAS = "K2View";

        protected SSLSocketFactory serverSocketFactory() throws Exception {
            Log.a(SSLConnections.class).info("Creating a tcp ssl server without keystore");

            // create the cert
            CertAndKeyGen keyGen = new CertAndKeyGen(CERT_KEY_TYPE, CERT_SIG_ALG, null);
            // A new RSA key pair is generated each time this method runs, so each generator
            // instance serves its own certificate.
            keyGen.generate(CERT_KEY_SIZE);
            // Validity is given in seconds: 3650 days × 86,400 = 315,360,000.
            X509Certificate certificate = keyGen.getSelfCertificate(new X500Name(CERT_VALUES), VALIDITY_DAYS * 24L * 60L * 60L);
            // create a key manager
            KeyManager km = new X509KeyManager() {
                // Serves the server side only: client alias queries return nothing, and every
                // server handshake is offered SERVER_ALIAS whatever key type or issuers were asked
                // for.
                public String[] getClientAliases(String keyType, Principal[] issuers) {
                    return new String[0];
                }

                public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
                    return null;
                }

                public String[] getServerAliases(String keyType, Principal[] issuers) {
                    return new String[0];
                }

                public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                    return SERVER_ALIAS;
                }

                // Alias arguments are ignored; the chain is the single generated certificate,
                // paired with its own private key.
                public X509Certificate[] getCertificateChain(String alias) {
                    return new X509Certificate[]{certificate};
                }

                public PrivateKey getPrivateKey(String alias) {
                    return keyGen.getPrivateKey();
                }
            };

            // create SSL context
            SSLContext sc = SSLContext.getInstance(TLS);
            // Only a key manager is given; a null trust manager array makes SSLContext fall back
            // to its default trust managers.
            sc.init(new KeyManager[]{km}, null, new java.security.SecureRandom());
            return sc.getSocketFactory();
        }

        protected SSLSocketFactory clientSocketFactory() throws Exception {
            TrustManager tm = new X509TrustManager() {
                // This manager is installed only on client sockets, so any request to check a
                // client is rejected.
                public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
                    throw new CertificateException("Unexpected call to method");
                }

                // Every certificate in the chain must have an issuer name string equal to
                // CERT_VALUES, and the first mismatch aborts the handshake.
                public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
                    for (final X509Certificate c : x509Certificates) {
                        String dn = c.getIssuerDN().toString();
                        if (!CERT_VALUES.equals(dn)) {
                            throw new CertificateException("Unexpected: " + dn);
                        }
                    }
                }

                // Returns no issuers, so no accepted certificate authorities are announced.
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext sc = SSLContext.getInstance(TLS);
            sc.init(null, new TrustManager[]{tm}, new SecureRandom());
            return sc.getSocketFactory();
        }
    }

    class DefaultSSLGenerator extends SSLConnectionsFactory {
        private final String alias;
        private final StoreWrapper.KeyStoreWrapper keyStoreWrapper;

        DefaultSSLGenerator(String alias, StoreWrapper.KeyStoreWrapper keyWrapper) {
            this.alias = alias;
            this.keyStoreWrapper = keyWrapper;
        }

        protected SSLSocketFactory serverSocketFactory() {
            // Without an alias the server uses the JVM default factory; otherwise the factory
            // comes from SSLAliasSocketFactory, built from the alias and key store.
            if (alias == null) {
                return (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
            return new SSLAliasSocketFactory(alias, keyStoreWrapper).getSSLSocketFactory();
        }

        protected SSLSocketFactory clientSocketFactory() {
            // The client side uses the JVM default factory whatever alias was given.
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }

}
