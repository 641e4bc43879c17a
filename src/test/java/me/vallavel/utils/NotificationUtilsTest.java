package me.vallavel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import me.vallavel.AppTestCase;
import me.vallavel.app.MsgxApplication;

public class NotificationUtilsTest extends AppTestCase {

    private int sounds;

    @Before
    public void setUp() throws Exception {
        // The throttle's clock is static and outlives the previous test.
        Field last = NotificationUtils.class.getDeclaredField("lastPlayedNotification");
        last.setAccessible(true);
        last.set(null, 0L);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds++);
        SoundUtils.setDefaultRingtone();
    }

    @Test
    public void defaultsAndNothingPostedWhileNotificationsOff() {
        assertTrue(Settings.isNotificationsEnabled());
        assertFalse(Settings.isVibrateEnabled());
        Settings.setNotificationsEnabled(false);
        NotificationUtils.showNotification("hi", 7);
        NotificationManager manager = (NotificationManager) MsgxApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        assertEquals(0, sounds);
    }

    @Test
    public void soundAndVibrationAtMostOnceInTwoSeconds() throws Exception {
        Settings.setVibrateEnabled(true);
        NotificationManager manager = (NotificationManager) MsgxApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationUtils.showNotification("first", 7);
        Notification first = shadowOf(manager).getNotification(NotificationUtils.NOTIFICATION_ID);
        assertArrayEquals(new long[]{0, 500}, first.vibrate);
        assertEquals(1, sounds);

        NotificationUtils.showNotification("second", 7);
        NotificationUtils.playNotification();
        assertNull(shadowOf(manager).getNotification(NotificationUtils.NOTIFICATION_ID).vibrate);
        Vibrator vibrator = (Vibrator) MsgxApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(1, sounds);

        Thread.sleep(2100);
        NotificationUtils.playNotification();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(2, sounds);
    }
}
