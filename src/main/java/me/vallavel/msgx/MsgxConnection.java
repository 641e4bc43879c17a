/*
 * Keeps one line-based socket connection to the server, made by the SSLCerts socket factory.
 * connect() opens the socket, sets up the writer and starts a daemon thread that reads lines. The
 * server's greeting is answered with the token, and only an auth-ok reply marks the connection
 * authorized and fires connected(). After that, each incoming line is answered with "OK" and
 * passed as JSON to the CommandListener. A read error, end of stream or failed write shuts
 * everything down and reports connectionClosedOnError once. The times of the last ping sent and
 * the last packet received are exposed through getters.
 */
package me.vallavel.msgx;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import me.vallavel.api.SSLCerts;
import me.vallavel.app.MsgxApplication;
import me.vallavel.model.Packet;
import me.vallavel.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgxConnection {
    private static final String TAG = "MSGX";

    /**
     * Exact server lines that drive the handshake in readPacket.
     */
    private static final String INVITE_RESPONSE = "HELLO!";
    private static final String AUTH_OK_RESPONSE = "200 AUTH_OK";
    private static final String AUTH_ERROR_RESPONSE = "500 AUTH_ERR";
    private static final String PONG_RESPONSE = "OK";

    private static final String PING = "1";
    private final String mServerAddress;
    private final int mServerPort;
    private String mToken;

    private Socket mSocket;

    private PacketReader mPacketReader;
    private PacketWriter mPacketWriter;

    /**
     * Volatile because the reader thread writes these while caller threads read them.
     */
    private volatile boolean mConnected;
    private volatile boolean mAuthorized;

    private List<ConnectionListener> mConnectionListeners = new ArrayList<>();

    private CommandListener mCommandListener;

	/**
	 * Both hold SystemClock.elapsedRealtime() milliseconds and stay 0 until the first event.
	 */
	private long lastPacketReceived = 0;
	private long lastPingSent = 0;

    public MsgxConnection(String server, int port, String token) {
        mServerAddress = server;
        mServerPort = port;
        mToken = token;
        mPacketReader = new PacketReader();
        mPacketWriter = new PacketWriter();
    }

    public void setCommandListener(CommandListener listener) {
        mCommandListener = listener;
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        mConnectionListeners.add(connectionListener);
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        mConnectionListeners.remove(connectionListener);
    }


    public boolean isConnected() {
        return mConnected;
    }

    public boolean isAuthorized() {
        return mAuthorized;
    }

    /**
     * Returns false when not connected, not yet authorized, when the packet fails to serialise, or
     * when the writer reports failure.
     */
    public boolean sendPacket(Packet packet) {
        boolean result = false;
        if (!isConnected()) {
            L.e("Not connected yet");
        } else if (!isAuthorized()) {
            L.e("Not authorized yet");
        } else {
            try {
                result = mPacketWriter.sendPacket(packet.toJson().toString());
            } catch (JSONException e) {
                L.e(e);
            }
        }
        return result;
    }

	public void sendPing() {
		if (!isConnected()) {
            L.e("Not connected yet");
        } else if (!isAuthorized()) {
            L.e("Not authorized yet");
        } else {
			mPacketWriter.sendPacket(PING);
			lastPingSent = SystemClock.elapsedRealtime();
		}
	}

    /**
     * Synchronized with disconnect. mConnected becomes true only after both the writer and the
     * reader are set up. On an IOException it stays false and listeners get connectAttemptError.
     */
    public synchronized void connect() {
        if (mConnected) {
            L.e("Already connected");
        } else {
            L.e("Try to connect");
            notifyAttemptToConnect();
            try {
                InetAddress address = InetAddress.getByName(mServerAddress);
                mSocket = SSLCerts.getOrCreateSocketFactory(MsgxApplication.getInstance()).createSocket(address, mServerPort);
				mSocket.setKeepAlive(true);
                // The writer must exist before the reader thread starts, because the reader
                // answers the server greeting through it.
                mPacketWriter.init(mSocket);
                mPacketReader.init(mSocket);
                mConnected = true;
            } catch (IOException e) {
                notifyAttemptConnectError();
            }
        }
    }

    /**
     * Listeners get connectionClosed even if no connection was open.
     */
    public synchronized void disconnect() {
        shutdown();
        notifyConnectionClosed();
    }

    private void authorise() {
        // Sends the token as a single line, "Token:<token>".
        mPacketWriter.sendPacket("Token:" + mToken);
    }

	public long getLastPingSent() {
		return lastPingSent;
	}

	public long getLastPacketReceived() {
		return lastPacketReceived;
	}

    private void shutdown() {
        L.e(TAG, "");
        // The flags are cleared first. Closing the socket then makes the blocked readLine throw,
        // and notifyConnectionError does nothing because mConnected is already false, so a
        // client-side close fires no error callback.
        mAuthorized = mConnected = false;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (Exception ignored) {
            }
            mSocket = null;
        }
        mPacketReader.shutdown();
        mPacketWriter.shutdown();
    }

    private void notifyAttemptToConnect() {
        for (MsgxConnection.ConnectionListener connectionListener : mConnectionListeners) {
            connectionListener.attemptToConnect(this);
        }
    }

    private void notifyConnected() {
        for (ConnectionListener connectionListener : mConnectionListeners) {
            connectionListener.connected(this);
        }
    }

    private void notifyAttemptConnectError() {
        for (ConnectionListener connectionListener : mConnectionListeners) {
            connectionListener.connectAttemptError(this);
        }
    }

    private void notifyConnectionClosed() {
        for (ConnectionListener connectionListener : mConnectionListeners) {
            connectionListener.connectionClosed(this);
        }
    }

    private void notifyConnectionError(Exception e) {
        // The guard reports an error only once, because shutdown clears mConnected before the
        // listeners run.
        if (mConnected) {
            shutdown();
            for (ConnectionListener connectionListener : mConnectionListeners) {
                connectionListener.connectionClosedOnError(this, e);
            }
        }
    }

    private class PacketReader {
        private BufferedReader mReader;
        private volatile boolean done;

        void init(Socket socket) throws IOException {
            done = false;
            mReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            Thread readerThread = new Thread() {
                @Override
                public void run() {
                    readPackets();
                    L.e("Reader thread closed");
                }
            };
            readerThread.setName("Msgx Packet Reader");
            // As a daemon, the reader thread does not keep the process alive.
            readerThread.setDaemon(true);
            readerThread.start();
        }

        void shutdown() {
            done = true;
            if (mReader != null) {
                try {
                    mReader.close();
                } catch (Throwable ignored) {
                }
                mReader = null;
            }
        }

        private void readPackets() {
            try {
                // done is checked only between lines. A blocked readLine ends when shutdown closes
                // the reader or the socket.
                while (!done) {
                    String msg = mReader.readLine();
                    if (msg == null) {
                        // end of stream: the server closed the connection
                        throw new IOException("Connection closed by server");
                    }
                    readPacket(msg);
                }
            } catch (IOException e) {
                notifyConnectionError(e);
            }
        }

		private void readPacket(String message) {
			L.e(TAG, "RCV:" + message);
			// Before authorization, each line is matched exactly. HELLO! sends the token, 200
			// AUTH_OK authorizes, and 500 AUTH_ERR disconnects. Any other line gets state -1 and
			// is ignored.
			if (!mAuthorized) {
				int state = 0;
				switch (message) {
					case INVITE_RESPONSE:
						state = 0;
						break;
					case AUTH_OK_RESPONSE:
						state = 1;
						break;
					case AUTH_ERROR_RESPONSE:
						state = 2;
						break;
					default:
						state = -1;
						break;
				}

				switch (state) {
					case 0:
						authorise();
						break;
					case 1:
						mAuthorized = true;
						notifyConnected();
						break;
					case 2:
						// Runs on the reader thread and reports connectionClosed, not an error.
						disconnect();
						break;
				}
			} else {
				// Every line after authorization is acknowledged before parsing, even one that
				// turns out not to be valid JSON.
				mPacketWriter.sendPacket(PONG_RESPONSE);
				try {
					JSONObject json = new JSONObject(message);
					// A packet with no action key gives an empty string, not null.
					String action = json.optString("action");
					if (mCommandListener != null) {
						mCommandListener.onCommand(action, json);
					}
				} catch (JSONException e) {
					L.e("error parsing packet:" + e);
				}
			}
			// Updated for handshake lines and unparsable lines as well.
			lastPacketReceived = SystemClock.elapsedRealtime();
		}

    }

    private class PacketWriter {
        private PrintWriter mWriter;

        void init(Socket socket) throws IOException {
            // Autoflush is on, so println already flushes, and sendPacket also flushes explicitly.
            mWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
        }

        void shutdown() {
            if (mWriter != null) {
                try {
                    mWriter.close();
                } catch (Throwable ignored) {
                }
                mWriter = null;
            }
        }

        boolean sendPacket(final String value) {
            boolean result = true;
            // PrintWriter swallows IOExceptions, so a failed earlier write shows up here only
            // through checkError and is reported as a connection error. A null writer, before init
            // or after shutdown, just returns false with no notification.
            if (mWriter == null || mWriter.checkError()) {
                if (mWriter != null) {
                    notifyConnectionError(new IOException());
                }
                result = false;
            } else {
                L.e(TAG, "SENT:" + value);
				mWriter.println(value);
				mWriter.flush();
            }
            return result;
        }
    }

    /**
     * attemptToConnect comes first, followed by either connectAttemptError or, after the
     * handshake, connected. connected and handshake-failure connectionClosed are called on the
     * reader thread.
     */
    public interface ConnectionListener {

        /**
         * Called when connection to server in progress.
         */
        void attemptToConnect(MsgxConnection connection);

        /**
         * Called when unable to connect to server.
         */
        void connectAttemptError(MsgxConnection connection);

        /**
         * Called when connection are closed by client.
         */
        void connectionClosed(MsgxConnection connection);

        /**
         * Called when connection are closed due to an exception.
         *
         * @param e the exception.
         */
        void connectionClosedOnError(MsgxConnection connection, Exception e);

        /**
         * Called when connection to server is ready.
         */
        void connected(MsgxConnection connection);
    }
}
