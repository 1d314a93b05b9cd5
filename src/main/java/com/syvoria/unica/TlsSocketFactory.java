/*
 * Builds one TLS SSLContext in the constructor from the Builder's streams, then hands every socket
 * call to that context's factory. The trust side holds a single CA certificate, so a server is
 * accepted only if its chain leads to it. The key side is the Builder's PKCS12 store, cut down to
 * one alias when one is set. The streams are read once, during construction, so the Builder must
 * be filled before the constructor runs.
 */
package com.syvoria.unica;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS sockets that trust only the builder's X.509 CA certificate and present the client key of
 * the builder's PKCS12 key store (only the entry named by the key alias, when one is set).
 */
public class TlsSocketFactory extends SSLSocketFactory {

    public static class Builder {
        private InputStream trustCertificate;
        private InputStream keyCertificate;
        private String keyAlias;
        /**
         * Used both to open the key store and to unlock its key, unless setPassword replaces it.
         */
        private String password = "KEYSTORE_PASSWORD";

        /** The CA certificate (X.509, PEM or DER). */
        public void setTrustCertificate(InputStream trustCertificate) {
            this.trustCertificate = trustCertificate;
        }

        /** The client key store (PKCS12). */
        public void setKeyCertificate(InputStream keyCertificate) {
            this.keyCertificate = keyCertificate;
        }

        public void setKeyAlias(String keyAlias) {
            this.keyAlias = keyAlias;
        }

        /** The password of the key store and of its key. */
        public void setPassword(String password) {
            this.password = password;
        }
    }

    private final SSLSocketFactory delegate;

    public TlsSocketFactory(Builder builder) throws IOException, NoSuchAlgorithmException, KeyStoreException,
            CertificateException, KeyManagementException, UnrecoverableKeyException {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // An empty store must be loaded with nulls before setCertificateEntry, or KeyStore throws
        // because it is not initialized.
        trustStore.load(null, null);
        // generateCertificate reads one certificate from the stream; it becomes the only trust
        // anchor, under alias "ca".
        trustStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(builder.trustCertificate));
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        char[] password = builder.password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A wrong password makes load fail with an IOException, before any alias is looked at.
        keyStore.load(builder.keyCertificate, password);
        // Deleting every other alias from the loaded copy leaves the key manager one entry to
        // choose from; if the alias is absent, the store ends up empty and no client key is
        // offered.
        if (builder.keyAlias != null)
            for (String alias : Collections.list(keyStore.aliases()))
                if (!alias.equals(builder.keyAlias))
                    keyStore.deleteEntry(alias);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password unlocks the private key, so store and key must share it.
        keyManagerFactory.init(keyStore, password);

        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the context pick its default source.
        context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        // Every override below forwards to this factory unchanged.
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
