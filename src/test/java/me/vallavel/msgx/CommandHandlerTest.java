/*
 * Drives CommandHandler.onCommand directly with JSON shaped like server commands. It checks what
 * lands in the chat and message tables and reads the badge count, notifications and vibration.
 * Each test signs up and signs in a fresh user and marks the session as a new sign-up, which stops
 * create_chat from fetching history until a test clears the flag. Helpers build commands from key
 * and value pairs and read notifications and their intents through Robolectric shadows. One test
 * also writes real messages through the server from a second connection.
 */
package me.vallavel.msgx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.zendevia.asyncmvp.core.PreferencesManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

import me.vallavel.AppTestCase;
import me.vallavel.R;
import me.vallavel.activity.RecoverActivity;
import me.vallavel.api.RestApiClient;
import me.vallavel.app.MsgxApplication;
import me.vallavel.database.TableChats;
import me.vallavel.database.TableMessages;
import me.vallavel.model.Chat;
import me.vallavel.model.Message;
import me.vallavel.model.UserController;
import me.vallavel.utils.BadgeUtils;
import me.vallavel.utils.DateUtils;
import me.vallavel.utils.LangManager;
import me.vallavel.utils.Settings;

/** CommandHandler's branches, driven with the commands as the server words them. */
public class CommandHandlerTest extends AppTestCase {

    /**
     * A fixed server-style creation time; the foreground test compares later times against it.
     */
    static final String DATE = "2026-01-01T00:00:00";

    MsgxApplication app;
    CommandHandler handler;
    String me;

    @Before
    public void setUp() throws Exception {
        app = MsgxApplication.getInstance();
        me = uniqueName("cal");
        signUpAndSignIn(me);
        handler = new CommandHandler(app);
        // While this flag is true, create_chat stores the chat without loading its history, as the
        // history test shows.
        PreferencesManager.getInst().put("new_user_sign_up", true);
    }

    /**
     * Keys and values alternate; an odd count throws on the missing value.
     */
    static JSONObject json(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    /**
     * Each message's text is "text" plus its id, so message 102 from bob notifies as
     * "bob:text102".
     */
    void message(long id, long chatId, String username, String created) throws Exception {
        handler.onCommand("message_new", json("id", id, "chat_id", chatId, "created", created,
                "username", username, "text", "text" + id, "sound", 1));
    }

    /**
     * The owner is the title, so each chat looks like a chat with that user.
     */
    void createChat(long id, String title) throws Exception {
        handler.onCommand("create_chat", json("chat_id", id, "title", title, "created", DATE,
                "avatars", 0, "owner_username", title));
    }

    static Message stored(long id) {
        return TableMessages.getInstance().getMessageByServerId(id);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /**
     * The content intent may hold several saved intents; the last one is read for its chat_id
     * extra.
     */
    static Intent opened(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void messagesInBackgroundAreDroppedOrStoredWithBadgeAndNotification() throws Exception {
        createChat(1, "bob");
        createChat(2, "bob2");
        // Chat 99 was never created, so the message is dropped.
        message(101, 99, "bob", DATE);
        assertNull("unknown chat", stored(101));
        message(102, 1, "bob", DATE);
        // The repeated id is stored once and counted once on the badge.
        message(102, 1, "bob", DATE);
        assertEquals(1, BadgeUtils.getBadge());
        assertEquals(1, TableMessages.getInstance().getMessages(1, -1).size());
        Notification single = notifications().get(0);
        assertEquals("bob:text102", single.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, opened(single).getLongExtra("chat_id", 0));
        // A copy of the user's own message with no pending row to confirm is not stored and leaves
        // the badge alone, which is why it ends at 3 rather than 4.
        message(103, 1, me, DATE);
        assertNull("own message without a pending one", stored(103));

        // A second unread message in the same chat turns the text into a count, but the
        // notification still opens chat 1.
        message(104, 1, "bob", DATE);
        assertEquals("2 unread messages",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, opened(notifications().get(0)).getLongExtra("chat_id", 0));
        // Unread messages in two chats: the notification opens the chat list. (Robolectric
        // merges extras on FLAG_UPDATE_CURRENT where Android replaces them: start afresh.)
        notifications().get(0).contentIntent.cancel();
        message(105, 2, "bob2", DATE);
        assertEquals(3, BadgeUtils.getBadge());
        // With unread messages in two chats, the intent carries no chat_id.
        assertFalse(opened(notifications().get(0)).hasExtra("chat_id"));
    }

    @Test
    public void inForegroundOnlyNewerMessagesAlert() throws Exception {
        // With an activity running, the app is in the foreground, where messages vibrate instead
        // of making a notification.
        Robolectric.buildActivity(RecoverActivity.class).setup();
        Settings.setVibrateEnabled(true);
        Field last = Class.forName("me.vallavel.utils.NotificationUtils")
                .getDeclaredField("lastPlayedNotification");
        last.setAccessible(true);
        // Clears the private static time of the last alert through reflection, so an alert made
        // earlier cannot hold back this test's.
        last.set(null, 0L);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        createChat(1, "bob");
        // Only messages created after this stored time alert.
        PreferencesManager.getInst().put("last_message_time", DateUtils.parseDate(DATE));

        message(201, 1, "bob", DATE);
        assertFalse("not newer than last_message_time", shadowOf(vibrator).isVibrating());
        message(202, 1, "bob", "2026-01-01T00:00:01");
        assertTrue(shadowOf(vibrator).isVibrating());
        // In the foreground there is no badge or notification, yet both messages are stored.
        assertEquals(0, BadgeUtils.getBadge());
        assertTrue(notifications().isEmpty());
        assertEquals(2, TableMessages.getInstance().getMessages(1, -1).size());
    }

    @Test
    public void createChatFetchesHistoryUnlessJustSignedUp() throws Exception {
        String token = UserController.getInst().getToken();
        String bob = uniqueName("bob"), dan = uniqueName("dan");
        // Two real accounts give the signed-in user two chats, each with real history on the
        // server.
        RestApiClient.signUp(bob, PASSWORD, null, null, "x");
        RestApiClient.signUp(dan, PASSWORD, null, null, "x");
        Chat withBob = RestApiClient.searchChat(bob, token).get(0);
        Chat withDan = RestApiClient.searchChat(dan, token).get(0);
        // The user writes in both chats from another device.
        MsgxConnection device = connect(token);
        // The listener runs on the connection's own thread, so the list must allow writes and
        // reads from different threads.
        List<String> echoes = new java.util.concurrent.CopyOnWriteArrayList<>();
        device.setCommandListener((action, json) -> echoes.add(action));
        device.sendPacket(text(withBob.id, "to bob"));
        device.sendPacket(text(withDan.id, "to dan"));
        // Waiting for both echoes ensures the server holds the messages before any history fetch.
        idleUntil(() -> echoes.stream().filter("message_new"::equals).count() == 2);
        device.disconnect();

        createChat(withDan.id, dan);
        assertEquals(dan, TableChats.getInstance().getChat(withDan.id).title);
        // The session is still flagged as a new sign-up, so the dan chat is stored with no
        // history.
        assertNull(TableMessages.getInstance().getLastMessage(withDan.id));

        PreferencesManager.getInst().put("new_user_sign_up", false);
        createChat(withBob.id, bob);
        Message history = TableMessages.getInstance().getLastMessage(withBob.id);
        assertEquals("to bob", history.text);
        // The fetched message is stored with status 6.
        assertEquals(6, history.status);
    }

    static Message text(long chatId, String text) {
        Message message = new Message();
        message.chatId = chatId;
        message.text = text;
        return message;
    }

    @Test
    public void chatUpdateStatusAndLanguage() throws Exception {
        createChat(1, "bob");
        // An update carrying only avatars changes that field and keeps the title.
        handler.onCommand("chat_update", json("chat_id", 1, "avatars", 1));
        Chat chat = TableChats.getInstance().getChat(1);
        assertEquals(1, chat.avatars);
        assertEquals("bob", chat.title);

        Message mine = text(1, "mine");
        mine.username = me;
        mine.id = 302;
        mine.status = 4;
        TableMessages.getInstance().addMessage(mine, false);
        // d_state 1 leaves status 4 unchanged; d_state 2 moves it to 6.
        handler.onCommand("message_status", json("id", 302, "owner", me, "d_state", 1));
        assertEquals(4, stored(302).status);
        handler.onCommand("message_status", json("id", 302, "owner", me, "d_state", 2));
        assertEquals(6, stored(302).status);

        assertEquals("Sign in", LangManager.getText(R.string.login_start_btn).toString());
        handler.onCommand("update_language", json());
        // The language update finishes asynchronously, so the check polls for the new text.
        idleUntil(() -> "Log in".equals(LangManager.getText(R.string.login_start_btn).toString()));
    }
}
