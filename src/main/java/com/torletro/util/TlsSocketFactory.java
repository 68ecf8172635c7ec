/*
 * Extends Apache's SSLSocketFactory but builds its sockets from its own TLS SSLContext, set up
 * with the platform's default trust managers. The keystore goes only to the parent constructor.
 * Sockets layered over an existing connection have their hostname checked with the parent's
 * configured verifier before being returned.
 */
package com.torletro.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that creates its sockets from a TLS context with the default trust managers.
 */
final class TlsSocketFactory extends SSLSocketFactory {

    /**
     * This initializer runs after the parent constructor and before the body below, so sslContext
     * exists when init is called. If no TLS provider is found, the constructor throws
     * NoSuchAlgorithmException.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    TlsSocketFactory(KeyStore keyStore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(keyStore);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory use the system's default trusted certificates.
        tmf.init((KeyStore) null);
        TrustManager[] trustManagers = tmf.getTrustManagers();

        // No key managers means no client certificate is offered; null selects the default random
        // source.
        sslContext.init(null, trustManagers, null);
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps an already connected socket. The verifier throws if the certificate does not match
        // host, so a mismatched socket is never returned.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public final Socket createSocket() throws IOException {
        // Returns an unconnected socket from the same context; no hostname check is made on this
        // path.
        return sslContext.getSocketFactory().createSocket();
    }
}
