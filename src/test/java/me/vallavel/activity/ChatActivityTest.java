/*
 * Drives ChatActivity for the signed-in user in a chat with the companion user. The companion's
 * packets reach the app through the server and MsgxService, and what the app sends is read back
 * from the packets the companion receives. Some tests start the service before opening the screen,
 * so messages land in the table while the chat is closed. Image tests hold AsyncTask work in a
 * list to choose when uploads finish.
 */
package me.vallavel.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import me.vallavel.R;
import me.vallavel.adapter.MessagesAdapter;
import me.vallavel.api.RestApiClient;
import me.vallavel.database.TableChats;
import me.vallavel.database.TableMessages;
import me.vallavel.imageloader.ImageCache;
import me.vallavel.model.Chat;
import me.vallavel.model.Message;
import me.vallavel.model.UserController;
import me.vallavel.msgx.MsgxService;
import me.vallavel.utils.ImageUtilsTest;
import me.vallavel.utils.StringUtils;

public class ChatActivityTest extends CompanionTestCase {

    private Chat chat;
    private ActivityController<ChatActivity> controller;
    private ChatActivity activity;
    private MessagesAdapter adapter;

    @Before
    public void theirChat() throws Exception {
        // Searching for the other user's name with my token gives the chat between the two, and
        // storing it lets ChatActivity find it by the chat_id extra.
        chat = RestApiClient.searchChat(other, UserController.getInst().getToken()).get(0);
        TableChats.getInstance().addOrReplaceChat(chat);
    }

    /**
     * The companion sends a text and waits for the server's message_new echo, which is returned so
     * tests can read its id.
     */
    private JSONObject say(String text) throws Exception {
        send("action", "message_send", "chat_id", chat.id, "text", text);
        return await("message_new");
    }

    private void open() throws Exception {
        // Tests that must receive messages while the chat is closed start the service before
        // calling open.
        if (service == null) {
            startService();
        }
        controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("chat_id", chat.id)).setup();
        activity = controller.get();
        // The list carries header or footer views, so its adapter is a wrapper and the
        // MessagesAdapter is taken from inside it.
        adapter = (MessagesAdapter) ((HeaderViewListAdapter) ((ListView) activity
                .findViewById(android.R.id.list)).getAdapter()).getWrappedAdapter();
        until(() -> service.get().getStatus() == MsgxService.STATUS_CONNECTED);
    }

    @Test
    public void chatLoadsHistorySendsReceivesAndMarksRead() throws Exception {
        say("hi");
        open();
        until(() -> adapter.getCount() == 1);
        assertEquals("hi", adapter.getItem(0).text);

        ((EditText) activity.findViewById(R.id.message_input)).setText("hello");
        activity.findViewById(R.id.btn_send).performClick();
        // Typing into the input sends chat_user_typing as well as the message; find scans every
        // received packet, so awaiting typing first does not depend on arrival order.
        assertEquals(chat.id, await("chat_user_typing").getLong("chat_id"));
        JSONObject sent = await("message_new");
        assertEquals("hello", sent.getString("text"));
        // The appended message reaches STATUS_SENT and takes the id the server gave it.
        until(() -> adapter.getCount() == 2 && adapter.getItem(1).status == Message.STATUS_SENT);
        assertEquals(sent.getLong("id"), adapter.getItem(1).id);

        // A message_status with d_state 2 for my message turns it to STATUS_READ, shown as the
        // read icon in compound drawable slot 2, the right one.
        send("action", "message_status", "id", sent.getLong("id"), "owner", me, "d_state", 2);
        until(() -> adapter.getItem(1).status == Message.STATUS_READ);
        TextView time = adapter.getView(1, null, null).findViewById(R.id.time_view);
        assertEquals(R.drawable.ic_status_read,
                shadowOf(time.getCompoundDrawables()[2]).getCreatedFromResId());

        JSONObject yo = say("yo");
        until(() -> adapter.getCount() == 3);
        assertEquals("yo", adapter.getItem(2).text);
        // With the chat open, the incoming message is answered with a message_status for its id.
        assertEquals(yo.getLong("id"), await("message_status").getLong("id"));

        activity.findViewById(R.id.profile_view).performClick();
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(other, user.getStringExtra("username"));

        // Turned, the screen shows the history its kept loader fetched.
        ListView turned = (ListView) controller.recreate().get().findViewById(android.R.id.list);
        until(() -> ((HeaderViewListAdapter) turned.getAdapter()).getWrappedAdapter().getCount() == 3);
    }

    @Test
    public void typingIsSentOncePer5sAndShownUntilAMessageOr5s() throws Exception {
        open();
        EditText input = (EditText) activity.findViewById(R.id.message_input);
        input.setText("a");
        input.setText("ab");
        activity.findViewById(R.id.btn_send).performClick();
        input.setText("c");
        // Three edits around one send yield exactly two typing packets, and find returning null
        // shows there is no third.
        await("message_new");
        await("chat_user_typing");
        await("chat_user_typing");
        assertNull(find("chat_user_typing"));

        // mTypingView is read by reflection, so renaming that private field breaks this test.
        TextView typing = ReflectionHelpers.getField(activity, "mTypingView");
        String text = activity.getString(R.string.typing, other);
        for (int i = 0; i < 2; i++) {
            send("action", "chat_user_typing", "chat_id", chat.id);
            until(() -> {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
                // The shown text must be a prefix of the full typing string missing at most two
                // trailing characters, since it changes over time; each check advances the clock
                // 50 ms.
                return text.startsWith(typing.getText().toString()) && typing.length() >= text.length() - 2;
            });
            String shown = typing.getText().toString();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            // After 250 ms the text differs, so the indicator is still animating.
            assertNotEquals(shown, typing.getText().toString());
            if (i == 0) {
                // The first round clears the indicator with a message from the other user, the
                // second by letting 5 s pass.
                say("stop");
            } else {
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            }
            until(() -> typing.length() == 0);
            // Another 500 ms on, the text stays empty, so the animation does not bring it back.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("", typing.getText().toString());
        }
    }

    @Test
    public void messagesGotWhileClosedShowFromTheTableAreReadOnOpenAndCanBeCopiedOrDeleted()
            throws Exception {
        startService();
        until(() -> service.get().getStatus() == MsgxService.STATUS_CONNECTED);
        say("one");
        say("two");
        // With the chat closed, the service stores both messages as unread in the table.
        until(() -> TableMessages.getInstance().getUnreadMessagesCount(chat.id) == 2);
        open();
        until(() -> adapter.getCount() == 2);
        // Opening marks both read with one message_status each, bringing the unread count to 0.
        await("message_status");
        await("message_status");
        assertEquals(0, TableMessages.getInstance().getUnreadMessagesCount(chat.id));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Long clicks on positions 0 and 1 select both messages, and the action mode title shows
        // the selection count.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ActionMode mode = ReflectionHelpers.getField(activity, "mActionMode");
        assertEquals("2", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.menu_item_copy, 0);
        String clip = app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString();
        // Each copied message is a line of the form [name]:text, and copying ends the action mode.
        assertTrue(clip, clip.contains("[" + other + "]:one\n") && clip.contains("[" + other + "]:two\n"));
        assertEquals("Messages copied: 2", ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(activity, "mActionMode"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        mode = ReflectionHelpers.getField(activity, "mActionMode");
        assertEquals("1", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.menu_item_delete, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 1 message?", shadowOf(dialog).getMessage().toString());
        // Confirming deletes "one" at position 0 and leaves "two"; the wait checks both the local
        // table and the server history, so the delete must reach the server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, adapter.getCount());
        assertEquals("two", adapter.getItem(0).text);
        String token = UserController.getInst().getToken();
        until(() -> TableMessages.getInstance().getMessages(chat.id, -1).size() == 1
                && RestApiClient.getHistory(chat.id, -1, token).length == 1);
    }

    @Test
    public void aMessageStoredJustBeforeTheChatOpensShowsOnce() throws Exception {
        startService();
        until(() -> service.get().getStatus() == MsgxService.STATUS_CONNECTED);
        send("action", "message_send", "chat_id", chat.id, "text", "just in time");
        // The main looper does not run until the chat opens, so the service's event is still queued.
        long deadline = System.currentTimeMillis() + 30000;
        // A plain sleep loop instead of until, because until would idle the main looper and run
        // the service's event before the chat opens.
        while (TableMessages.getInstance().getUnreadMessagesCount(chat.id) == 0
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        open();
        until(() -> !activity.mLoading);
        shadowOf(getMainLooper()).idle();
        // After loading and the queued event have both run, the message appears once, not once
        // from the table and again from the event.
        assertEquals(1, adapter.getCount());
        assertEquals("just in time", adapter.getItem(0).text);
    }

    @Test
    public void reachingTheTopLoadsTheNextOlderPage() throws Exception {
        startService();
        until(() -> service.get().getStatus() == MsgxService.STATUS_CONNECTED);
        for (int i = 1; i <= 25; i++) {
            say("m" + i);
        }
        until(() -> TableMessages.getInstance().getUnreadMessagesCount(chat.id) == 25);
        open();
        // The first page shows at least 20 of the 25 messages, with the newest last.
        until(() -> adapter.getCount() >= 20);
        assertEquals("m25", adapter.getItem(adapter.getCount() - 1).text);
        ((ListView) activity.findViewById(android.R.id.list)).setSelection(0);
        // Selecting position 0 reaches the top; each check advances the clock 20 ms so the older
        // page can load.
        until(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            return adapter.getCount() == 25;
        });
        // All 25 in order from m1 to m25 show the older page went in front, with no gap or
        // duplicate.
        for (int i = 0; i < 25; i++) {
            assertEquals("m" + (i + 1), adapter.getItem(i).text);
        }
    }

    /** The provider of a picked document whose read grant has gone. */
    public static class RefusingProvider extends ImageUtilsTest.DocumentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query fails, so the image read from a picked uri of this provider fails.
            throw new SecurityException("Permission Denial");
        }
    }

    /**
     * Writes a blank width-by-height JPEG at quality 90 into the cache directory, named after the
     * width, and returns its file uri; two images of equal width share one file.
     */
    private Uri jpeg(int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), "pick" + width + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Downloads the image at the url and decodes it only to read its width; undecodable data makes
     * decodeStream return null, and getWidth then throws.
     */
    private static int width(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in).getWidth();
        }
    }

    @Test
    public void pickedImageIsScaledUploadedSentAndOpensFullSize() throws Exception {
        open();
        until(() -> !activity.mLoading);
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected in held instead of run, so the upload stays pending until
        // the loop below runs it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(jpeg(1600, 1200)));
        until(() -> adapter.getCount() == 1 && adapter.getItem(0).status == Message.STATUS_POSTING_IMAGE);
        // The upload ends while the service's thread is busy: the message is sent from that
        // thread once it is free.
        CountDownLatch busy = new CountDownLatch(1);
        // Posting a task that waits on the latch blocks the service's looper, which is read from
        // its private mServiceLooper field.
        new Handler(ReflectionHelpers.<Looper>getField(service.get(), "mServiceLooper")).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        for (Runnable task : held) {
            task.run();
        }
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The upload has run, but the table still says STATUS_POSTING_IMAGE because sending waits
        // on the blocked service thread.
        assertEquals(Message.STATUS_POSTING_IMAGE, TableMessages.getInstance().getMessages(chat.id, -1).get(0).status);
        busy.countDown();
        JSONObject image = await("image_new");
        until(() -> adapter.getCount() == 1 && adapter.getItem(0).status == Message.STATUS_SENT);
        Message message = adapter.getItem(0);
        assertEquals(image.getString("image_path"), message.filePath);
        assertEquals(image.getString("image_thumb_path"), message.fileThumbPath);
        // The 1600 by 1200 pick arrives scaled to width 800, with a thumbnail of width 400.
        assertEquals(800, width(message.filePath));
        assertEquals(400, width(message.fileThumbPath));

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ImageCache cache = ImageCache.getInstance(app);
        until(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            // The image view must show the very object held in the memory cache for the full path.
            return list.getChildCount() > 0 && cache.getBitmapFromMemCache(message.filePath) != null
                    && cache.getBitmapFromMemCache(message.filePath) == list.getChildAt(0)
                    .<ImageView>findViewById(R.id.image_view).getDrawable();
        });
        View view = list.getChildAt(0).findViewById(R.id.image_view);
        assertNotNull(cache.getBitmapFromMemCache(message.fileThumbPath));
        assertNotNull(cache.getFromDiscCache(message.fileThumbPath));
        assertNotNull(cache.getFromDiscCache(message.filePath));

        // Clicking the image opens ImageActivity, whose toolbar shows the other user's name
        // capitalized and whose view takes the full image from the cache.
        view.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ImageActivity full = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        assertEquals(StringUtils.capitalize(other),
                ((TextView) full.findViewById(R.id.toolbar_title)).getText().toString());
        ImageView fullView = (ImageView) full.findViewById(R.id.image_view);
        until(() -> fullView.getDrawable() == cache.getBitmapFromMemCache(message.filePath));
    }

    @Test
    public void cancelRemovesAPostingOrFailedImageAndStopsItsUpload() throws Exception {
        open();
        until(() -> !activity.mLoading);
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Robolectric.setupContentProvider(RefusingProvider.class, "refused");
        Uri gone = Uri.parse("content://refused/photo");
        // The first pass cancels an upload still posting; the second cancels one that ended in
        // STATUS_ERROR.
        for (Uri uri : new Uri[] {jpeg(100, 100), gone}) {
            activity.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(uri));
            until(() -> adapter.getCount() == 1 && adapter.getItem(0).status == Message.STATUS_POSTING_IMAGE);
            if (uri == gone) {
                // Runs the cancelled upload too: it must send nothing.
                for (Runnable task : new ArrayList<>(held)) {
                    task.run();
                }
                until(() -> adapter.getItem(0).status == Message.STATUS_ERROR);
            }
            View cancel = adapter.getView(0, null, null).findViewById(R.id.btn_cancel);
            assertEquals(View.VISIBLE, cancel.getVisibility());
            cancel.performClick();
            until(() -> adapter.getCount() == 0);
            assertTrue(TableMessages.getInstance().getMessages(chat.id, -1).isEmpty());
        }
        ((EditText) activity.findViewById(R.id.message_input)).setText("after");
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("after", await("message_new").getString("text"));
        // A text sent afterwards goes through, and no image_new ever reached the companion.
        assertNull(find("image_new"));
    }
}
