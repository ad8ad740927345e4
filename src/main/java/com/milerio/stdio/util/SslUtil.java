/*
 * Builds SSL contexts from key and trust stores. loadKeyStore reads a store file described by a
 * KeyStoreConfig, and createTrustManagers turns a store into trust managers. The two context
 * builders initialise an SSLContext with those managers and, for client certificates, with key
 * managers from a key store. Every method except createTrustManagers rethrows any failure through
 * uncheck without declaring it.
 */
package com.milerio.stdio.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Utility class that provides a set of convenience methods to set up SSL contexts from
 * diverse types of key and trust stores.
 */
public class SslUtil {

    /**
     * Type, file path and password that loadKeyStore needs to open a store.
     */
    public static class KeyStoreConfig {
        private String type;
        private String path;
        private String password;
        private String alias;

        public KeyStoreConfig(String type, String path, String password, String alias) {
            this.type = type;
            this.path = path;
            this.password = password;
            this.alias = alias;
        }

        public String getType() {
            return type;
        }

        public String getPath() {
            return path;
        }

        public String getPassword() {
            return password;
        }
    }

    public static KeyStore loadKeyStore(KeyStoreConfig config) {
        try {
            KeyStore store = KeyStore.getInstance(config.getType());
            File file = new File(config.getPath());
            // The password must be non-null; otherwise the NullPointerException from toCharArray
            // is rethrown like any other load failure.
            store.load(new FileInputStream(file), config.getPassword().toCharArray());
            return store;
        } catch (Throwable e) {
            // uncheck always throws, so this throw never runs; it only lets the method compile
            // without a return after the catch.
            throw uncheck(e);
        }
    }

    public static TrustManager[] createTrustManagers(KeyStore trustStore)
            throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The given store's certificates become the trusted anchors; under the standard JSSE rule,
        // a null store means the platform default trust store.
        tmf.init(trustStore);
        return tmf.getTrustManagers();
    }

    public static SSLContext createSslContext(String protocol, TrustManager[] trustManagers) {
        try {
            SSLContext ctx = SSLContext.getInstance(protocol);
            // Null key managers and null randomness let the installed provider supply its
            // defaults, and the context is returned ready for use.
            ctx.init(null, trustManagers, null);
            return ctx;
        } catch (Throwable e) {
            throw uncheck(e);
        }
    }

    public static SSLContext createSslContextWithClientCert(String protocol, TrustManager[] trustManagers,
                                                            KeyStore keyStore, String password) {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password unlocks the private key entries, so it must match the key
            // passwords and be non-null.
            kmf.init(keyStore, password.toCharArray());
            // Without explicit trust managers, the key store also acts as the trust store, so the
            // peer must chain to a certificate held in it.
            if (trustManagers == null) { trustManagers = createTrustManagers(keyStore); }

            SSLContext sslContext = SSLContext.getInstance(protocol);
            sslContext.init(kmf.getKeyManagers(), trustManagers, null);
            return sslContext;
        } catch (Throwable e) {
            throw uncheck(e);
        }
    }

    /**
     * Allow us to re-throw checked exception as if they were unchecked.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException uncheck(Throwable e) throws T {
        // The cast to T is erased, and T is inferred as RuntimeException at callers without a
        // throws clause, so checked exceptions pass the compiler; the method never returns
        // normally.
        throw (T) e;
    }
}
