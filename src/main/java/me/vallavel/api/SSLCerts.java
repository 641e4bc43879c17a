/*
 * Builds, once per process, the socket factory for server connections. It loads the bundled
 * certificate into an in-memory KeyStore and makes trust managers from that store alone. It then
 * creates an SSLContext with them and wraps the context's factory so each new socket gets its
 * protocol list. After the first call every caller shares the same factory. Reading or parsing
 * failures surface as IllegalStateException.
 */
package me.vallavel.api;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import me.vallavel.Config;
import me.vallavel.R;

/**
 * One TLS setup for every connection to the server: it trusts only the server certificate shipped
 * in res/raw and enables only Config.ENABLED_SSL_PROTOCOLS.
 */
public class SSLCerts {

    /**
     * Null until the first successful call; a failed setup leaves it null, so the next call tries
     * again.
     */
    private static SocketFactory sSocketFactory;

    /**
     * The factory is an SSLSocketFactory, made once from a context of Config.SSL_PROTOCOL.
     */
    public static synchronized SocketFactory getOrCreateSocketFactory(Context context) {
        if (sSocketFactory == null) {
            try {
                Certificate certificate;
                // The finally below closes the resource stream even when parsing throws.
                InputStream in = context.getResources().openRawResource(R.raw.server_cert);
                try {
                    // generateCertificate reads one certificate, DER or PEM encoded, from the
                    // stream.
                    certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
                } finally {
                    in.close();
                }
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream and password creates an empty keystore, which must
                // happen before any entry can be set.
                keyStore.load(null, null);
                // The alias is only a label inside this keystore.
                keyStore.setCertificateEntry("server", certificate);
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);

                SSLContext sslContext = SSLContext.getInstance(Config.SSL_PROTOCOL);
                // Null key managers mean the client presents no certificate of its own; a null
                // SecureRandom lets the platform use its default source.
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                // The wrapper is stored, not the raw factory, so every socket a caller gets
                // already has the protocol list applied.
                sSocketFactory = new ProtocolsSocketFactory(sslContext.getSocketFactory());
            } catch (GeneralSecurityException | IOException e) {
                throw new IllegalStateException("Can't set up TLS", e);
            }
        }
        return sSocketFactory;
    }

    /**
     * Sets the enabled protocols on every socket the wrapped factory makes.
     */
    private static class ProtocolsSocketFactory extends SSLSocketFactory {

        private final SSLSocketFactory mFactory;

        ProtocolsSocketFactory(SSLSocketFactory factory) {
            mFactory = factory;
        }

        /**
         * Sockets from an SSLContext factory are SSLSockets, so the cast holds;
         * setEnabledProtocols throws IllegalArgumentException if the list names a protocol the
         * platform does not support.
         */
        private Socket enableProtocols(Socket socket) {
            ((SSLSocket) socket).setEnabledProtocols(Config.ENABLED_SSL_PROTOCOLS);
            return socket;
        }

        /**
         * Cipher suite queries go straight to the wrapped factory; only the protocol list is
         * changed.
         */
        @Override
        public String[] getDefaultCipherSuites() {
            return mFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return mFactory.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            // The unconnected socket gets its protocols before connect, so the handshake that
            // comes later uses them.
            return enableProtocols(mFactory.createSocket());
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // This layered form wraps an already connected socket in TLS; the protocols are set
            // before the handshake, which starts on first use.
            return enableProtocols(mFactory.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableProtocols(mFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableProtocols(mFactory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableProtocols(mFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableProtocols(mFactory.createSocket(address, port, localAddress, localPort));
        }
    }
}
