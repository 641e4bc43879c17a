/*
 * Retries the connection after failures on a daemon thread. Retrying is allowed only while no
 * normal close has happened, the connection is down and the network is available. A normal close
 * sets done and stops retries. A failed attempt or an error close clears done and starts the retry
 * loop. The loop sleeps between attempts and checks the conditions again before each connect.
 */
package me.vallavel.msgx;

import me.vallavel.Config;
import me.vallavel.receiver.NetworkConnectivityReceiver;
import me.vallavel.utils.L;

public class ReconnectionManager implements MsgxConnection.ConnectionListener {
    /**
     * True after a normal close; only an error callback clears it again.
     */
    private boolean done = false;
    /**
     * The single retry thread; a new one is made only when this one is missing or finished.
     */
    private Thread reconnectionThread;
    private MsgxConnection mConnection;

    /**
     * Creates a new reconnection manager for the specified connection.
     */
    public ReconnectionManager(MsgxConnection connection) {
        mConnection = connection;
    }

    private boolean isReconnectionAllowed() {
        // Checked before starting the thread, at each loop pass and again right before connecting.
        return !done && !mConnection.isConnected() && NetworkConnectivityReceiver.isNetworkAvailable();
    }

    public synchronized void reconnect() {
        if (isReconnectionAllowed()) {
            // Synchronized, and guarded by isAlive, so at most one retry loop runs per manager.
            if (reconnectionThread == null || !reconnectionThread.isAlive()) {
                reconnectionThread = new Thread() {

                    public void run() {
                        while (isReconnectionAllowed()) {
                            // Wait five seconds between connection attempts.
                            L.d("Reconnect in 5 sec");
                            try {
                                sleep(Config.RECONNECT_DELAY);
                                if (isReconnectionAllowed()) {
                                    mConnection.connect();
                                }
                            } catch (Exception e) {
                                L.d("Reconnection failed " + e);
                            }
                        }
                    }
                };
                reconnectionThread.setName("Reconnection Manager");
                // Daemon, so a running retry loop does not keep the process alive.
                reconnectionThread.setDaemon(true);
                reconnectionThread.start();
            }
        }
    }

    @Override
    public void connected(MsgxConnection connection) {
        L.d("Connected");
    }

    @Override
    public void attemptToConnect(MsgxConnection connection) {
    }

    @Override
    public void connectAttemptError(MsgxConnection connection) {
        // A failed attempt re-enables retries even after an earlier normal close.
        done = false;
        if (isReconnectionAllowed()) {
            reconnect();
        }
    }

    @Override
    public void connectionClosed(MsgxConnection connection) {
        L.d("Connection closed");
        // A deliberate close must not trigger reconnection, so retries stop here.
        done = true;
    }

    @Override
    public void connectionClosedOnError(MsgxConnection connection, Exception exception) {
        L.d("Connection closed on error: " + exception);
        done = false;
        if (isReconnectionAllowed()) {
            reconnect();
        }
    }
}
