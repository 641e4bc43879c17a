/*
 * Posts the message notification and plays in-app alerts. Both paths share one timestamp, so sound
 * and vibration fire only when more than two seconds have passed since the last alert. Preferences
 * come from Settings, and SoundUtils plays the sound rather than the notification itself.
 */
package me.vallavel.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import me.vallavel.R;
import me.vallavel.activity.InitActivity;
import me.vallavel.app.MsgxApplication;

public class NotificationUtils {

    private static final int SECOND = 1000;

    /**
     * A fixed id, so each new notification replaces the one still shown.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Time of the last sound or vibration from either method. It starts at 0, so the first alert
     * always plays.
     */
    private static long lastPlayedNotification = 0;

    /**
     * No initial delay, then 500 ms of vibration.
     */
    private static final long[] sVibratePattern = {0, 500};

    public static void showNotification(String msg, long id) {
        if (Settings.isNotificationsEnabled()) {
            Context context = MsgxApplication.getInstance();
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Intent resultIntent = new Intent(context, InitActivity.class);
            resultIntent.putExtra("from_push", true);
            if (id > 0) {
                resultIntent.putExtra("chat_id", id);
            }
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntentWithParentStack(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras, so the notification carries the latest message's chat_id.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    0, PendingIntent.FLAG_UPDATE_CURRENT );

            // Example: with alerts at 0 s and 1.5 s, the second is silent and still. One at 2.5 s
            // plays again, since the timestamp moves only when an alert plays.
            final boolean playSound = System.currentTimeMillis() - lastPlayedNotification > 2 * SECOND;

            Uri sound = playSound ? Settings.getSound() : null;

            long[] vibrate = playSound && Settings.isVibrateEnabled() ? sVibratePattern : null;

            lastPlayedNotification = playSound ? System.currentTimeMillis()
                    : lastPlayedNotification;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.app_name)).setAutoCancel(true)
                    .setContentText(msg)
                    .setContentIntent(resultPendingIntent)
                    .setVibrate(vibrate);

            // The sound is played here, not set on the builder; a null sound plays nothing.
            SoundUtils.play(MsgxApplication.getInstance(), sound);


            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Alert for messages arriving while the app is in use, skipped while the splash is shown. The
     * timestamp is updated even when no sound is set and vibration is off.
     */
    public static void playNotification() {
        MsgxApplication application = MsgxApplication.getInstance();
        if (!application.isSplashVisible()
                && System.currentTimeMillis() - lastPlayedNotification > 2 * SECOND) {
            if(Settings.getSound() != null) {
                SoundUtils.play(application, Settings.getSound());
            }

            if (Settings.isVibrateEnabled()) {
                vibrate();
            }

            lastPlayedNotification = System.currentTimeMillis();
        }
    }

    public static void vibrate() {
        Vibrator v = (Vibrator) MsgxApplication.getInstance()
                .getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of -1 plays the pattern once.
        v.vibrate(sVibratePattern, -1);
    }

    public static void cancelNotification(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) MsgxApplication
                       .getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(notificationId);
    }
}
