/*
 * Implements all five ConnectionListener callbacks as no-ops, so a subclass only overrides the
 * events it needs.
 */
package me.vallavel.msgx;

public class SimpleConnectionListener implements MsgxConnection.ConnectionListener {
    @Override
    public void attemptToConnect(MsgxConnection connection) {
    }

    @Override
    public void connected(MsgxConnection connection) {
    }

    @Override
    public void connectionClosed(MsgxConnection connection) {
    }

    @Override
    public void connectAttemptError(MsgxConnection connection) {
    }

    @Override
    public void connectionClosedOnError(MsgxConnection connection, Exception exception) {
    }
}
