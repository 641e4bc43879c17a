/*
 * Drives the chat list screen with Robolectric against a running server. A second user's socket
 * connection (peer) sends messages into a chat found by searching that user's name, and idleUntil
 * waits for the screen, the local tables and the server to catch up. The shared peer field is set
 * by connectPeer, used by peerSends and closed after every test by stop. The last test instead
 * fills the local chat and message tables through the statically imported chat and message
 * helpers, then checks row contents, title filtering and swipe hiding. The middle test checks the
 * per-user start flag and the toolbar actions.
 */
package me.vallavel.activity;

import static me.vallavel.api.DataFacadeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendevia.asyncmvp.core.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import me.vallavel.AppTestCase;
import me.vallavel.R;
import me.vallavel.api.RestApiClient;
import me.vallavel.database.TableChats;
import me.vallavel.database.TableMessages;
import me.vallavel.model.Chat;
import me.vallavel.model.Message;
import me.vallavel.model.UserController;
import me.vallavel.msgx.MsgxConnection;
import me.vallavel.msgx.MsgxService;
import me.vallavel.utils.DateUtils;

public class MainActivityTest extends AppTestCase {

    /**
     * Socket connection of the second user, static so the static helpers reach it; stop resets it
     * to null after each test.
     */
    static MsgxConnection peer;

    /** Creates the messaging service of the signed-in user, bound by the screens, and waits for its connection. */
    @Override
    protected void startService() throws Exception {
        super.startService();
        // Waiting for STATUS_CONNECTED here lets every caller send or expect messages right after
        // startService returns.
        idleUntil(() -> service.get().getStatus() == MsgxService.STATUS_CONNECTED);
    }

    /** Signs up a second user and opens a socket connection as that user. */
    static void connectPeer(String name) throws Exception {
        // This leaves the peer as the signed-in user, so the token read next is the peer's; a
        // later signUpAndSignIn replaces it.
        signUpAndSignIn(name);
        peer = connect(UserController.getInst().getToken());
    }

    static void peerSends(long chatId, String text) {
        Message message = new Message();
        message.chatId = chatId;
        message.text = text;
        // The result of sendPacket is asserted, so a refused packet fails here rather than as a
        // later idleUntil timeout.
        assertTrue(peer.sendPacket(message));
    }

    @After
    public void stop() {
        // Disconnecting after each test keeps one test's peer from delivering into the next; the
        // null check covers tests that never connected one.
        if (peer != null) {
            peer.disconnect();
            peer = null;
        }
    }

    @Test
    public void chatListStartsOnWelcomeThenListsChatsOpensAndHidesThem() throws Exception {
        String other = uniqueName("lb");
        connectPeer(other);
        // The user under test signs in last, so the token read below is theirs, not the peer's.
        String me = uniqueName("la");
        signUpAndSignIn(me);
        String token = UserController.getInst().getToken();
        // The chat with the peer is found through the REST search with the current token; get(0)
        // takes the first match for the unique name.
        long chatId = RestApiClient.searchChat(other, token).get(0).id;
        startService();
        peerSends(chatId, "first");
        // The peer's first message makes the service store the chat locally, so the screen built
        // next has a chat to list.
        idleUntil(() -> TableChats.getInstance().getChat(chatId) != null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The toolbar title is the user name followed by the messenger.example domain.
        assertEquals(me + "@messenger.example",
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        View start = activity.findViewById(R.id.btn_start);
        View list = activity.findViewById(R.id.layout_list);
        idleUntil(() -> start.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_welcome).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // The welcome page is loaded as HTML data, and that data includes the signed-in user's
        // name.
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.welcome_view))
                .getLastLoadDataWithBaseURL().data.contains(me));

        // Tapping start swaps the list in at once, so no idling is needed before the checks.
        start.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, start.getVisibility());

        peerSends(chatId, "second");
        ListView listView = (ListView) activity.findViewById(android.R.id.list);
        // With one chat the list holds two children, so position 0 is not the chat row and the
        // chat sits at position 1; the wait also covers the row refreshing to "second".
        idleUntil(() -> listView.getChildCount() == 2 && "second".equals(text(listView.getChildAt(1), R.id.text_view)));
        View row = listView.getChildAt(1);
        assertEquals(other, text(row, R.id.chat_title).toLowerCase());
        // One unread message shows as a badge of 1, and the unread last text is drawn bold.
        assertEquals("1", text(row, R.id.unread_count));
        assertEquals(Typeface.BOLD, ((TextView) row.findViewById(R.id.text_view)).getTypeface().getStyle());

        // Tapping the front of the row starts ChatActivity with the chat id in the chat_id extra.
        row.findViewById(R.id.front_view).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(chatId, opened.getLongExtra("chat_id", -1));

        row.findViewById(R.id.delete_view).performClick();
        // The 300 ms idle lets the delayed part of the delete run; the wait then needs the chat
        // hidden locally and the server history empty, calling deliver() on each check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idleUntil(() -> deliver() && TableChats.getInstance().getChat(chatId).hidden == 1
                && RestApiClient.getHistory(chatId, -1, token).length == 0);
        // Only the non-chat child remains, and the chat's messages are gone from the local table
        // too.
        assertEquals(1, listView.getChildCount());
        assertNull(TableMessages.getInstance().getLastMessage(chatId));
    }

    @Test
    public void startIsRememberedPerUserAndBringsTheMenuAndProfileIcon() throws Exception {
        as("first");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        View start = activity.findViewById(R.id.btn_start);
        idleUntil(() -> start.getVisibility() == View.VISIBLE);
        // Before start is tapped, the add item is hidden and the toolbar has no navigation icon.
        assertFalse(toolbar.getMenu().findItem(R.id.menu_add).isVisible());
        assertNull(toolbar.getNavigationIcon());

        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toolbar.getMenu().findItem(R.id.menu_add).isVisible());
        assertNotNull(toolbar.getNavigationIcon());
        // With no chats the welcome layout stays visible even after start is tapped.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_welcome).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // android.R.id.home is the navigation icon's item, and here it opens the profile screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Turned, the screen shows what its kept loader loads.
        MainActivity turned = controller.recreate().get();
        idleUntil(() -> turned.findViewById(R.id.layout_welcome).getVisibility() == View.VISIBLE);

        // A fresh screen for the same user opens with start already gone, so the tap was stored.
        // Switching user through as shows start again, so the flag is kept per user.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> again.findViewById(R.id.layout_welcome).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.btn_start).getVisibility());
        as("second");
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> other.findViewById(R.id.btn_start).getVisibility() == View.VISIBLE);
    }

    @Test
    public void rowsShowLastMessageAndFilterByTitleAndSwipeHidesTheFilteredRow() throws Exception {
        as("me");
        // With mestarted already set, the screen opens straight on the list and needs no tap on
        // start.
        PreferencesManager.getInst().put("mestarted", true);
        long now = System.currentTimeMillis();
        // Chat 1 ends with an image message from the signed-in user, chat 2 has two messages from
        // jo and chat 3 has none; with the extra child at position 0 the list holds four.
        chat(1, "Anna", 1, 0);
        message(1, 10, "me", now, 4, "http://img/a.jpg");
        chat(2, "joanna", 1, 0);
        message(2, 20, "jo", now - 2000, 0, null);
        message(2, 21, "jo", now - 1000, 0, null);
        chat(3, "Bob", 1, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        idleUntil(() -> list.getChildCount() == 4);

        View anna = list.getChildAt(1), joanna = list.getChildAt(2), bob = list.getChildAt(3);
        TextView annaText = (TextView) anna.findViewById(R.id.text_view);
        // An image message reads "Photo" with a leading icon; because it is the user's own
        // message, the status view shows the sent icon, not the read one.
        assertEquals("Photo", annaText.getText().toString());
        assertNotNull(annaText.getCompoundDrawables()[0]);
        assertEquals(View.VISIBLE, anna.findViewById(R.id.status_view).getVisibility());
        BitmapDrawable status = (BitmapDrawable) ((ImageView) anna.findViewById(R.id.status_view)).getDrawable();
        assertTrue(status.getBitmap().sameAs(((BitmapDrawable) activity.getDrawable(R.drawable.ic_status_sent)).getBitmap()));
        assertFalse(status.getBitmap().sameAs(((BitmapDrawable) activity.getDrawable(R.drawable.ic_status_read)).getBitmap()));
        assertEquals(DateUtils.formatChatDate(now), text(anna, R.id.date_view));
        assertEquals(View.GONE, anna.findViewById(R.id.unread_count).getVisibility());
        // A null typeface counts as normal style, because the own message adds no unread badge and
        // no bold text.
        assertEquals(Typeface.NORMAL, annaText.getTypeface() == null ? 0 : annaText.getTypeface().getStyle());
        // The title "joanna" is shown capitalised, the newer message (21) is the one shown, and
        // both of jo's messages count as unread.
        assertEquals("Joanna", text(joanna, R.id.chat_title));
        assertEquals("t21", text(joanna, R.id.text_view));
        assertEquals("2", text(joanna, R.id.unread_count));
        assertEquals(View.GONE, joanna.findViewById(R.id.status_view).getVisibility());
        // A chat with no messages hides its text and date views.
        assertEquals(View.GONE, bob.findViewById(R.id.text_view).getVisibility());
        assertEquals(View.GONE, bob.findViewById(R.id.date_view).getVisibility());

        EditText input = (EditText) activity.findViewById(R.id.search_input);
        // The filter matches titles regardless of case: "zz" leaves only the non-chat entry (1),
        // "ANN" keeps Anna and Joanna (3), and clear empties the input and restores all 4.
        input.setText("zz");
        assertEquals(1, list.getCount());
        input.setText("ANN");
        assertEquals(3, list.getCount());
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals("", input.getText().toString());
        assertEquals(4, list.getCount());

        input.setText("oan");
        shadowOf(Looper.getMainLooper()).idle();
        // Under the "oan" filter Joanna is at position 1. After the delete delay the last started
        // service intent carries that chat (id 2) in its args bundle, and clearing the filter
        // leaves 3 entries.
        list.getChildAt(1).findViewById(R.id.delete_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idleUntil(() -> list.getCount() == 1);
        List<Intent> started = shadowOf(activity.getApplication()).getAllStartedServices();
        assertEquals(2, ((Chat) started.get(started.size() - 1).getBundleExtra("args").getParcelable("chat")).id);
        input.setText("");
        assertEquals(3, list.getCount());
    }

    /**
     * Reads the text of a TextView found by id inside a row or other view.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
