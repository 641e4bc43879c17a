/*
 * Broadcast receiver that calls MsgxServiceHelper.ping() only for an intent whose action is
 * "ping"; an intent with another or a null action is ignored.
 */
package me.vallavel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.vallavel.msgx.MsgxServiceHelper;

/**
 * Run ping request.
 */
public class AlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_PING = "ping";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_PING.equals(intent.getAction())) {
            MsgxServiceHelper.ping();
        }
    }
}
