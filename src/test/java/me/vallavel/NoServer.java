/*
 * Points the default ProxySelector at a loopback port with no listener while the body runs, then
 * puts the previous selector back.
 */
package me.vallavel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** Runs a body while no connection gets through: requests go to a proxy on a closed port. */
public final class NoServer {

    public static void run(Body body) throws Exception {
        // Binding port 0 takes a free port from the system, and closing it at once leaves a port
        // where connections through the proxy are refused.
        ServerSocket socket = new ServerSocket(0);
        InetSocketAddress closed = new InetSocketAddress(InetAddress.getLoopbackAddress(), socket.getLocalPort());
        socket.close();
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, closed));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            body.run();
        } finally {
            // Restored in finally, so a body that throws does not leave later tests without a
            // network.
            ProxySelector.setDefault(old);
        }
    }

    public interface Body {
        void run() throws Exception;
    }
}
