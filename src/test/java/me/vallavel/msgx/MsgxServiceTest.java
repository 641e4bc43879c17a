/*
 * Runs MsgxService against the server and follows its connection life cycle: connecting, receiving
 * a second account's packets, typing timeouts, message confirmation and timeout, retry after a
 * dropped socket, and the ping alarm. Each test signs up a companion account first and then signs
 * in the user under test, so that user's token is the current one. View events from the Presenter
 * are recorded as "what:arg1" strings and polled with idleUntil, while idleFor moves the
 * Robolectric clock. Private fields of the service and its connection are read through reflection
 * to close sockets and find the retry thread.
 */
package me.vallavel.msgx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.zendevia.asyncmvp.core.Presenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.vallavel.AppTestCase;
import me.vallavel.Config;
import me.vallavel.api.RestApiClient;
import me.vallavel.app.MsgxApplication;
import me.vallavel.database.TableChats;
import me.vallavel.database.TableMessages;
import me.vallavel.model.Chat;
import me.vallavel.model.Message;
import me.vallavel.model.UserController;
import me.vallavel.imageloader.ImageCache;
import me.vallavel.model.MessageStatus;
import me.vallavel.model.TypingPacket;
import me.vallavel.model.UpdateAvatarPacket;
import me.vallavel.model.User;
import me.vallavel.utils.BadgeUtils;

public class MsgxServiceTest extends AppTestCase {

    MsgxApplication app;
    /**
     * The companion's token is kept so it can open its own connection after the other user signs
     * in.
     */
    String me, other, otherToken;
    Chat chat;
    /**
     * Disconnected after each test so no companion connection carries over.
     */
    MsgxConnection companion;
    /** View events as "what:arg1". */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = MsgxApplication.getInstance();
        other = uniqueName("bob");
        signUpAndSignIn(other);
        otherToken = UserController.getInst().getToken();
        me = uniqueName("amy");
        signUpAndSignIn(me);
        chat = RestApiClient.searchChat(other, UserController.getInst().getToken()).get(0);
        // Every view event is appended here for the checks to poll.
        Presenter.getInst().subscribe(msg -> events.add(msg.what + ":" + msg.arg1));
    }

    @After
    public void tearDown() {
        if (companion != null) {
            companion.disconnect();
        }
    }

    @Override
    protected void startService() throws Exception {
        super.startService();
        // Returns only once the service reports connected and event 9:2 has arrived.
        idleUntil(() -> service.get().getStatus() == MsgxService.STATUS_CONNECTED
                && events.contains("9:2"));
    }

    void connectCompanion() throws Exception {
        companion = connect(otherToken);
    }

    void pinChat() throws Exception {
        // Pinning goes through the service's thread, so the test waits for the chat row to appear.
        MsgxServiceHelper.pinChat(chat);
        deliver();
        idleUntil(() -> TableChats.getInstance().getChat(chat.id) != null);
    }

    Message text(String text) {
        Message message = new Message();
        message.chatId = chat.id;
        message.text = text;
        return message;
    }

    /** The newest message of the chat (by id: the server's dates have whole seconds). */
    Message last() {
        List<Message> messages = TableMessages.getInstance().getMessages(chat.id, -1);
        return messages.isEmpty() ? null : messages.get(0);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    static String textOf(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void connectsAndShowsCompanionMessageInBackground() throws Exception {
        startService();
        // Connecting emits exactly these two events, in this order.
        assertEquals(Arrays.asList("9:1", "9:2"), events);
        pinChat();
        connectCompanion();

        companion.sendPacket(text("hello"));
        idleUntil(() -> last() != null);

        Message stored = last();
        assertEquals("hello", stored.text);
        assertEquals(other, stored.username);
        // Event 3:0 follows the stored message, which then counts on the badge and shows sender
        // and text in the notification.
        idleUntil(() -> events.contains("3:0"));
        assertEquals(1, BadgeUtils.getBadge());
        assertEquals(other + ":hello", textOf(notifications().get(0)));
    }

    @Test
    public void serverCommandsLand() throws Exception {
        ImageCache cache = ImageCache.getInstance(app);
        String avatar = User.getAvatarUrl(other);
        // A cached avatar lets the end of the test see it cleared by the avatar update.
        cache.addBitmapToMemCache(avatar, new BitmapDrawable(app.getResources(),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        startService();
        pinChat();
        connectCompanion();

        companion.sendPacket(new TypingPacket(chat.id));
        idleUntil(() -> events.contains("7:0"));
        // Typing stays shown through 4.9 s of clock time and ends at 5 s.
        idleFor(4900);
        assertFalse("typing shown for 5 s", events.contains("8:0"));
        idleFor(100);
        idleUntil(() -> events.contains("8:0"));

        // Own message: the server's echo confirms the pending row; the companion reads it.
        MsgxServiceHelper.sendMessage(chat.id, "mine");
        deliver();
        // Waits until the echo moves the pending row to status 4; only one row exists afterwards,
        // so the echo confirms the row rather than adding one.
        idleUntil(() -> last() != null && last().status == 4);
        Message mine = last();
        assertEquals(1, TableMessages.getInstance().getMessages(chat.id, -1).size());
        // The companion reports the message with state 2, which turns its status to 6.
        companion.sendPacket(new MessageStatus(mine.id, me, 2));
        idleUntil(() -> TableMessages.getInstance().getMessageByServerId(mine.id).status == 6);

        Message image = new Message();
        image.chatId = chat.id;
        image.filePath = image.fileThumbPath = "http://img.service.example/images/1.jpg";
        companion.sendPacket(image);
        companion.sendPacket(text("second"));
        idleUntil(() -> "second".equals(last().text));
        // The image arrived first, so it is the second newest; both count on the badge, and the
        // notification shows the count.
        assertTrue(TableMessages.getInstance().getMessages(chat.id, -1).get(1).isImage());
        assertEquals(2, BadgeUtils.getBadge());
        assertEquals("2 unread messages", textOf(notifications().get(0)));

        companion.sendPacket(new UpdateAvatarPacket());
        idleUntil(() -> events.contains("6:0"));
        // The avatar update removes the cached avatar from memory.
        assertNull(cache.getBitmapFromMemCache(avatar));
    }

    @Test
    public void refusedTokenClosesWithoutRetry() throws Exception {
        UserController.getInst().storeToken("refused");
        // Built without the overridden startService, which would wait for a connection that never
        // comes.
        service = Robolectric.buildService(MsgxService.class).create();
        idleUntil(() -> events.contains("9:0"));
        assertEquals(Arrays.asList("9:1", "9:0"), events);
        // A refused token leaves no retry thread.
        assertNull(reconnectionThread());
    }

    @Test
    public void droppedConnectionRetriedEveryFiveSecondsWithNetworkUntilLogout() throws Exception {
        startService();
        MsgxConnection connection = connection();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        network.setActiveNetworkInfo(null);
        drop();
        // Without a network the drop starts no retry.
        assertNull(reconnectionThread());

        network.setActiveNetworkInfo(active);
        MsgxServiceHelper.connect();
        deliver();
        idleUntil(() -> service.get().getStatus() == MsgxService.STATUS_CONNECTED);
        events.clear();
        // Measured in wall time because the retry waits on a real thread; the bounds of 4.5 s and
        // 9 s bracket a five-second wait.
        long dropped = System.currentTimeMillis();
        drop();
        idleUntil(() -> events.contains("9:2"));
        long waited = System.currentTimeMillis() - dropped;
        assertTrue("retried after " + waited, waited > 4500 && waited < 9000);
        // The drop and the retry emit these three events in order.
        assertEquals(Arrays.asList("9:0", "9:1", "9:2"), events);

        // Dropped again, then a logout while the retry waits ends the retry loop.
        drop();
        // Taken before the logout, since connection() returns null after it.
        Thread retry = reconnectionThread();
        MsgxServiceHelper.disconnect();
        deliver();
        idleUntil(() -> connection() == null);
        // Interrupting ends the retry's wait; after the logout the loop must stop rather than
        // reconnect, so the thread ends within two seconds and the first connection stays closed.
        retry.interrupt();
        retry.join(2000);
        assertFalse(retry.isAlive());
        assertFalse(connection.isConnected());
    }

    @Test
    public void pingAlarmPingsAfterSixtySecondsWithoutTrafficUntilLogout() throws Exception {
        startService();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(
                Context.ALARM_SERVICE));
        MsgxConnection connection = connection();
        long start = SystemClock.elapsedRealtime();
        // The first ping alarm is set 61,000 ms after connecting, on the elapsed-realtime clock.
        assertEquals(start + 61000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // 30 s after the last packet the alarm only waits for the rest of the minute.
        idleFor(30000);
        fire(alarms);
        assertEquals(start + 61000, alarms.peekNextScheduledAlarm().triggerAtTime);
        // Fired 30 s in, the alarm is set again for the same moment and no ping is sent, so the
        // getter still reads 0.
        assertEquals(0, connection.getLastPingSent());

        idleFor(31000);
        fire(alarms);
        // At 61 s without traffic the ping goes out at exactly that time, and the next alarm is 61
        // s later, at start plus 122,000 ms.
        assertEquals(start + 61000, connection.getLastPingSent());
        assertEquals(start + 122000, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertTrue(connection.isConnected());

        MsgxServiceHelper.disconnect();
        deliver();
        // Logging out cancels the alarm.
        idleUntil(() -> alarms.peekNextScheduledAlarm() == null);
    }

    /** Fires the ping alarm (AlarmReceiver) and waits until the service has set the next one. */
    void fire(ShadowAlarmManager alarms) throws Exception {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Runs the receiver on the main looper before the service's thread handles the ping.
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
        idleUntil(() -> alarms.peekNextScheduledAlarm() != null);
    }

    @Test
    public void unansweredMessageTurnsToErrorAfter15sAndFailedOnesAreResentOnConnect()
            throws Exception {
        startService();
        pinChat();
        // An id a million past the real chat names no chat on the server, so the send gets no
        // answer.
        long unknownChat = chat.id + 1000000;
        MsgxServiceHelper.sendMessage(unknownChat, "unanswered");
        deliver();
        idleUntil(() -> TableMessages.getInstance().getLastMessage(unknownChat) != null
                && TableMessages.getInstance().getLastMessage(unknownChat).status == 2);
        // The service's thread sets the 15 s timer after the send: the clock moves once it has.
        shadowOf((Looper) field(service.get(), "mServiceLooper")).idle();
        idleFor(14900);
        // The status is still 2 at 14.9 s; the 15 s timer turns it to 3 once the last 100 ms pass.
        assertEquals(2, TableMessages.getInstance().getLastMessage(unknownChat).status);
        idleFor(100);
        idleUntil(() -> TableMessages.getInstance().getLastMessage(unknownChat).status == 3);

        Message failed = text("failed before");
        failed.username = me;
        failed.status = 3;
        // A row that had already failed before the reconnect.
        TableMessages.getInstance().addMessage(failed, false);
        MsgxServiceHelper.disconnect();
        MsgxServiceHelper.connect();
        deliver();
        // Reconnecting resends the row, and the server's echo confirms it to status 4 without
        // adding a second row.
        idleUntil(() -> TableMessages.getInstance().getMessageByLocalId(failed._id).status == 4);
        assertEquals(1, TableMessages.getInstance().getMessages(chat.id, -1).size());
    }

    /** Advances the clock, then lets the service's thread and the main looper catch up. */
    static void idleFor(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Gives the service's thread, which the shadow clock does not drive, real time to finish
        // its work.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    MsgxConnection connection() throws Exception {
        // Null once the service has disconnected.
        return (MsgxConnection) field(service.get(), "mConnection");
    }

    void drop() throws Exception {
        ((Socket) field(connection(), "mSocket")).close();
        idleUntil(() -> service.get().getStatus() == MsgxService.STATUS_NOT_CONNECTED);
    }

    Thread reconnectionThread() throws Exception {
        // Returns the retry thread of the first ReconnectionManager listener, or null when there
        // is no such listener or it holds no thread.
        for (Object listener : (List<?>) field(connection(), "mConnectionListeners")) {
            if (listener instanceof ReconnectionManager) {
                return (Thread) field(listener, "reconnectionThread");
            }
        }
        return null;
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
