/*
 * Keeps the socket alive with periodic pings driven by AlarmManager wake-ups. On connect, and on
 * each "ping" alarm that reaches the service, ping() checks how long it has been since the last
 * received packet or sent ping. It sends a ping when the delay has passed and sets the next alarm
 * either way. Alarms go to AlarmReceiver with action "ping" and wake the device. A close cancels
 * the pending alarm, and a partial wake lock is held only while ping() runs.
 */
package me.vallavel.msgx;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import me.vallavel.Config;
import me.vallavel.app.MsgxApplication;
import me.vallavel.receiver.AlarmReceiver;

public class PingManager implements MsgxConnection.ConnectionListener {
    private MsgxConnection mConnection;
    /**
     * Partial lock, so the CPU stays up while the check runs, even with the screen off.
     */
    private PowerManager.WakeLock mWakeLock;

    public PingManager(MsgxConnection connection) {
        super();
        mConnection = connection;
        PowerManager powerManager = (PowerManager) MsgxApplication.getInstance()
                .getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PingManager");
    }

    @Override
    public void attemptToConnect(MsgxConnection connection) {
    }

    @Override
    public void connected(MsgxConnection connection) {
        // Starts the ping cycle as soon as the socket is up.
        ping();
    }

    @Override
    public void connectionClosed(MsgxConnection connection) {
        stopPing();
    }

    @Override
    public void connectionClosedOnError(MsgxConnection connection, Exception exception) {
        stopPing();
    }

    @Override
    public void connectAttemptError(MsgxConnection connection) {
    }

    /**
     * Builds the same PendingIntent as scheduleWakeUpCall (same receiver, action and request code
     * 0), so the cancel matches the scheduled alarm.
     */
    private void stopPing() {
        Context context = MsgxApplication.getInstance();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("ping");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager.cancel(pendingIntent);
    }


    /**
     * Sends a ping if a minute has passed since the last packet received or ping sent,
     * and schedules the next wake-up call.
     */
    public void ping() {
        mWakeLock.acquire();

        long lastReceived = mConnection.getLastPacketReceived();
        long lastSent = mConnection.getLastPingSent();

        boolean sendPacket = false;
        // Both times and current are on the elapsedRealtime clock. Example with a delay of 60000
        // ms: lastReceived 100000, lastSent 90000 and current 130000 give nextPing 160000 and diff
        // 30000, so no ping is sent and the alarm is set for 30 s.
        long nextPing = Math.max(lastReceived, lastSent) + Config.PING_DELAY;
        long current = SystemClock.elapsedRealtime();
        long diffToNextPing = nextPing - current;
        if (diffToNextPing <= 0) {
            sendPacket = true;
        }

        if (sendPacket) {
            mConnection.sendPing();
            // After a ping, the next check comes 60 s later, plus the extra second added by
            // scheduleWakeUpCall.
            scheduleWakeUpCall(60);
        } else {
            // Integer division truncates; for example, 2500 ms becomes 2 s, and the extra second
            // puts the alarm at 3 s, just after the due time.
            scheduleWakeUpCall((int) (diffToNextPing / 1000));
        }

        mWakeLock.release();
    }

    private void scheduleWakeUpCall(int secondsFromNow) {
        // The added second lands the alarm after the due point rather than just before it. For
        // example, 60 gives 61000 ms from now.
        long wakeUpTime = SystemClock.elapsedRealtime() + (secondsFromNow + 1) * 1000;
        Context context = MsgxApplication.getInstance();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("ping");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Setting an alarm with an equal PendingIntent replaces the earlier one, so only one ping
        // alarm is pending at a time.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeUpTime, alarmIntent);
    }
}
