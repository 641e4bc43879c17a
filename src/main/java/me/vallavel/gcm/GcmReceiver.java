/*
 * Retargets the received intent at GcmService, extras included, and starts the service through
 * startWakefulService.
 */
package me.vallavel.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push broadcast and hands it to GcmService, holding a wake lock until the service
 * completes it.
 */
public class GcmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context, GcmService.class)));
    }
}
