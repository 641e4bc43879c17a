/*
 * Lets the Apache HttpClient stack use the app's own TLS socket factory, taken from SSLCerts. Both
 * createSocket overrides forward to that factory, so sockets made through them carry its settings
 * rather than the parent's.
 */
package me.vallavel.api;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import me.vallavel.app.MsgxApplication;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpClientSocketFactory extends SSLSocketFactory {
    javax.net.ssl.SSLSocketFactory mSSLSocketFactory;

    public HttpClientSocketFactory() throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // The parent is built with a null key store; the overridden methods below do not use its
        // socket creation.
        super((KeyStore) null);
        mSSLSocketFactory = (javax.net.ssl.SSLSocketFactory) SSLCerts.getOrCreateSocketFactory(MsgxApplication.getInstance());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        return mSSLSocketFactory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return mSSLSocketFactory.createSocket();
    }
}
