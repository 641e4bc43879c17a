/*
 * Drives the user search screen against the server. The first test signs up two users, opens
 * search and waits for the recommended list. searchAndTap then types a name, optionally checks the
 * autocomplete suggestion, submits with Done, taps the single result and reads the chat id from
 * the ChatActivity intent. A chat marked hidden is searched again to check that finding it unhides
 * it. The second test covers an empty result and a failed request after the token is replaced.
 */
package me.vallavel.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import me.vallavel.AppTestCase;
import me.vallavel.R;
import me.vallavel.database.TableChats;
import me.vallavel.model.Chat;
import me.vallavel.model.UserController;
import me.vallavel.msgx.MsgxService;

public class SearchActivityTest extends AppTestCase {

    @Test
    public void searchOffersRecommendedAndSuggestionsThenTapPinsAndOpensTheChat() throws Exception {
        String other = uniqueName("sb");
        signUpAndSignIn(other);
        signUpAndSignIn(uniqueName("sa"));
        startService();
        idleUntil(() -> service.get().getStatus() == MsgxService.STATUS_CONNECTED);

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        View header = activity.findViewById(R.id.text_recommended);
        idleUntil(() -> header.getVisibility() == View.VISIBLE);
        // The recommended list fills more than one adapter entry.
        assertTrue(list.getAdapter().getCount() > 1);

        long chatId = searchAndTap(activity, other, true);
        assertNotNull(TableChats.getInstance().getChat(chatId));

        // A chat hidden from the list opens again when it is found again.
        Chat chat = TableChats.getInstance().getChat(chatId);
        // Marking the chat hidden and saving it sets up the case where a second search must bring
        // it back.
        chat.hidden = 1;
        TableChats.getInstance().updateChat(chat);
        assertEquals(chatId, searchAndTap(Robolectric.buildActivity(SearchActivity.class).setup().get(), other, false));
        assertNotEquals(1, TableChats.getInstance().getChat(chatId).hidden);
    }

    /** Searches for the name, taps the result and returns the chat id of the ChatActivity opened. */
    private long searchAndTap(SearchActivity activity, String name, boolean suggestions) throws Exception {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        AutoCompleteTextView input = (AutoCompleteTextView) activity.findViewById(R.id.search_input);
        input.setText(name);
        if (suggestions) {
            // Suggestions arrive asynchronously, and the first one must be the exact name typed;
            // the second search skips this check.
            idleUntil(() -> input.getAdapter().getCount() > 0);
            assertEquals(name, input.getAdapter().getItem(0));
        }
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Two entries means one result plus the entry at position 0, so the result is at position
        // 1, and the recommended header is hidden.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.text_recommended).getVisibility());
        // The row is built straight from the adapter, so its title can be read without laying out
        // the list.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.chat_title)).getText().toString());

        list.performItemClick(row, 1, 1);
        // The screen finishes once the chat is opened; deliver() is called on every check while
        // waiting.
        idleUntil(() -> deliver() && activity.isFinishing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getLongExtra("chat_id", -1);
    }

    @Test
    public void nothingFoundShowsEmptyViewAndFailedRequestAsksToCheckConnection() throws Exception {
        signUpAndSignIn(uniqueName("sc"));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View empty = activity.findViewById(R.id.empty_view);
        View progress = activity.findViewById(R.id.progress_view);
        AutoCompleteTextView input = (AutoCompleteTextView) activity.findViewById(R.id.search_input);
        // The first load ends with the progress view gone while the empty view stays hidden.
        idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.GONE, empty.getVisibility());

        input.setText("nobody-by-this-name");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Progress appears at once when the search is submitted.
        assertEquals(View.VISIBLE, progress.getVisibility());
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.text_recommended).getVisibility());
        // An empty result shows the empty view and raises no toast.
        assertNull(ShadowToast.getLatestToast());

        // With a bad token the request fails, which gives the connection error toast while the
        // empty view stays visible.
        UserController.getInst().storeToken("bad");
        input.setText("any");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_check_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
