/*
 * Robolectric tests cover push handling and push-token registration for a freshly signed-up user.
 * push() sends the push broadcast, lets the receiver start GcmService, runs that service and waits
 * for its wake lock to be released; the tests then read notifications, the badge, tables and
 * preferences. The registration test runs AsyncTasks inline and follows the started intent into
 * MsgxService to see the token sent for the user.
 */
package me.vallavel.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.zendevia.asyncmvp.core.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.vallavel.AppTestCase;
import me.vallavel.activity.RecoverActivity;
import me.vallavel.app.MsgxApplication;
import me.vallavel.database.TableChats;
import me.vallavel.database.TableMessages;
import me.vallavel.model.UserController;
import me.vallavel.msgx.MsgxService;
import me.vallavel.utils.BadgeUtils;
import me.vallavel.utils.DateUtils;

public class GcmTest extends AppTestCase {

    MsgxApplication app;
    String me;

    @Before
    public void setUp() throws Exception {
        app = MsgxApplication.getInstance();
        me = uniqueName("gil");
        signUpAndSignIn(me);
    }

    /** Broadcasts a push as the push service does and runs the GcmService it starts. */
    void push(String text, String cmd, int badge) throws Exception {
        // The action and the app's package category address the broadcast to this app's receiver.
        // The fixed last_message_time is the value the first test expects to be stored.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("me.vallavel")
                .putExtra("message", text).putExtra("badge", badge)
                .putExtra("last_message_time", "2026-01-01T00:00:05");
        if (cmd != null) {
            push.putExtra("cmd", cmd);
        }
        app.sendBroadcast(push);
        // Idling runs the receiver, which starts GcmService; the intent is then taken from the
        // shadow.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, GcmService.class), started.getComponent());
        // Flags 0 and start id 1 imitate the system's first start of the service.
        ServiceController<GcmService> service = Robolectric.buildService(GcmService.class, started)
                .create().startCommand(0, 1);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is released once handling ends, so its release marks the push as done.
        idleUntil(() -> !wakeLock.isHeld());
        // Destroyed so that each push gets a new service instance.
        service.destroy();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pushInBackgroundIsHandledLikeServerCommands() throws Exception {
        PreferencesManager.getInst().put("new_user_sign_up", true);
        // cmd carries server commands as a JSON array, and the chat is created before the message
        // that refers to it.
        push("New message", "[{\"action\":\"create_chat\",\"chat_id\":7,\"title\":\"bob\"},"
                + "{\"action\":\"message_new\",\"id\":70,\"chat_id\":7,\"username\":\"bob\","
                + "\"text\":\"hi\",\"created\":\"2026-01-01T00:00:05\"}]", 3);

        assertEquals("bob", TableChats.getInstance().getChat(7).title);
        assertEquals("hi", TableMessages.getInstance().getMessageByServerId(70).text);
        // The notification text is the sender, a colon, then the message.
        assertEquals("bob:hi", text(notifications().get(0)));
        assertEquals(3, BadgeUtils.getBadge());
        assertEquals(DateUtils.parseDate("2026-01-01T00:00:05"),
                PreferencesManager.getInst().get("last_message_time", 0L));
    }

    @Test
    public void pushIsNotifiedAsTextInBackgroundAndIgnoredInForegroundOrWithoutUser()
            throws Exception {
        push("You have news", null, 2);
        // Without cmd the push's message is shown as plain text, and the badge is taken from the
        // push.
        assertEquals("You have news", text(notifications().get(0)));
        assertEquals(2, BadgeUtils.getBadge());

        // Reset so the final check shows that neither of the later pushes stored a time.
        PreferencesManager.getInst().put("last_message_time", 0L);
        // A resumed screen puts the app in the foreground for the next push.
        ActivityController<RecoverActivity> screen = Robolectric.buildActivity(RecoverActivity.class)
                .setup();
        push("In foreground", null, 5);
        // The app leaves the foreground before the user is cleared, so the last push meets only
        // the missing user.
        screen.pause().stop();
        UserController.getInst().clearUser();
        push("Without user", null, 6);
        // By this point the first notification and its badge are gone as well.
        assertTrue(notifications().isEmpty());
        assertEquals(0, BadgeUtils.getBadge());
        assertEquals(0L, PreferencesManager.getInst().get("last_message_time", 0L));
    }

    @Test
    public void pushTokenIsKeptPerAppVersionAndSentToTheServerForTheUser() throws Exception {
        // AsyncTasks run on the calling thread, so registration finishes within the call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GcmRegister.registerIfNeeded();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is kept so it can deliver the token to MsgxService later.
        Intent update = shadowOf(app).getNextStartedService();
        String token = PreferencesManager.getInst().get("push_token", "");
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        assertEquals(token, GcmRegister.getPushToken());
        assertEquals(version, PreferencesManager.getInst().get("app_version", -1));

        // A token of this version is kept; one stored under another version is renewed.
        GcmRegister.registerIfNeeded();
        shadowOf(Looper.getMainLooper()).idle();
        // A token stored under the installed version starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        PreferencesManager.getInst().put("app_version", version + 1);
        // A stored version that differs from the installed one makes the token count as missing.
        assertNull(GcmRegister.getPushToken());
        GcmRegister.registerIfNeeded();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app).getNextStartedService());
        assertEquals(version, PreferencesManager.getInst().get("app_version", -1));

        ServiceController<MsgxService> service = Robolectric.buildService(MsgxService.class, update)
                .create().startCommand(0, 1);
        // The token counts as sent once it is stored under a key ending in the user's name.
        idleUntil(() -> token.equals(PreferencesManager.getInst().get("last_sent_push_token" + me,
                "")));
        // A token that comes after sign-out leaves the service's thread handling what follows.
        UserController.getInst().clearUser();
        service.startCommand(0, 2);
        CountDownLatch next = new CountDownLatch(1);
        // The service's looper is read from its mServiceLooper field. A runnable posted to it that
        // runs within five seconds shows the thread still takes work after the second command.
        new Handler(ReflectionHelpers.<Looper>getField(service.get(), "mServiceLooper")).post(next::countDown);
        assertTrue(next.await(5, TimeUnit.SECONDS));
        service.destroy();
    }
}
