/*
 * Checks TlsSocketFactory against a local TLS server made with the JDK's SSL classes and the key
 * stores under /tls on the test classpath. One test completes a mutual handshake, exchanges one
 * byte and checks which client certificate the server saw. The other expects the client's
 * handshake to fail when the server's certificate is not signed by ca.pem. Each test opens the
 * server, runs its accept on a second thread and connects from the test thread. It then waits for
 * that thread with a time limit, so a hung peer cannot block the run.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * Test material in src/test/resources/tls, made with openssl (EC P-256): ca.pem, a CA;
 * client.p12 ("client") and server.p12 ("localhost"), signed by it; rogue.p12, self-signed
 * ("localhost"). Each key store has one entry "default" and the password "KEYSTORE_PASSWORD".
 */
public class TlsSocketFactoryTest {

    private static InputStream resource(String name) {
        // The leading slash makes the name absolute on the test classpath. A missing file gives
        // null.
        return TlsSocketFactoryTest.class.getResourceAsStream("/tls/" + name);
    }

    /** A server on 127.0.0.1 with that key store, requiring a client certificate signed by ca.pem. */
    private static SSLServerSocket server(String keyStoreName) throws Exception {
        char[] password = "KEYSTORE_PASSWORD".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(resource(keyStoreName), password);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keys, password);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading from a null stream makes an empty store. Only the CA is then added, so the
        // server accepts client certificates signed by that CA alone.
        trust.load(null, null);
        trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(resource("ca.pem")));
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        // Port 0 lets the system choose a free port, which callers read with getLocalPort. The
        // backlog is one, and the socket listens only on loopback.
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // With client auth required, the server's handshake fails if the client presents no
        // certificate.
        server.setNeedClientAuth(true);
        return server;
    }

    /** Connects as Connect does for the cloud: CA, client key store, alias "default", default password. */
    private static Socket connect(int port) throws Exception {
        TlsSocketFactory.Builder builder = new TlsSocketFactory.Builder();
        builder.setTrustCertificate(resource("ca.pem"));
        builder.setKeyCertificate(resource("client.p12"));
        builder.setKeyAlias("default");
        // The no-argument createSocket gives an unconnected socket. The TLS handshake happens on
        // the first read or write, or on startHandshake.
        Socket socket = new TlsSocketFactory(builder).createSocket();
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
        // The 5 s read timeout makes a stalled server fail the read instead of hanging the test.
        socket.setSoTimeout(5000);
        return socket;
    }

    @Test
    public void mutualHandshakeWithServerSignedByTheCa() throws Exception {
        try (SSLServerSocket server = server("server.p12")) {
            FutureTask<String> peer = new FutureTask<>(() -> {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.setSoTimeout(5000);
                    // The server reads one byte and sends it back plus one, so 41 sent gives 42
                    // back.
                    s.getOutputStream().write(s.getInputStream().read() + 1);
                    // This is the subject of the certificate the client presented. "CN=client"
                    // shows the client.p12 entry under alias "default" was used.
                    return ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
                }
            });
            // The accept runs on its own thread so the client can connect from this one. peer.get
            // later rethrows any server-side failure.
            new Thread(peer).start();
            try (Socket socket = connect(server.getLocalPort())) {
                socket.getOutputStream().write(41);
                assertEquals(42, socket.getInputStream().read());
            }
            // The wait is capped at 5 s, so a server that never finishes fails the test with a
            // timeout.
            assertEquals("CN=client", peer.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void refusesServerNotSignedByTheCa() throws Exception {
        try (SSLServerSocket server = server("rogue.p12")) {
            Thread accept = new Thread(() -> {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    // The server's own handshake is expected to fail too. That IOException is
                    // ignored so the thread simply ends.
                    s.startHandshake();
                } catch (IOException expected) {
                }
            });
            accept.start();
            try (SSLSocket socket = (SSLSocket) connect(server.getLocalPort())) {
                // The handshake is started explicitly because connect() has not read or written
                // anything yet.
                assertThrows(SSLHandshakeException.class, socket::startHandshake);
            }
            // The join is capped at 5 s, so a stuck accept thread does not keep the test waiting.
            accept.join(5000);
        }
    }
}
