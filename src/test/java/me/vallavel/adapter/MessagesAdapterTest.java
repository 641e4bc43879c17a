/*
 * A Robolectric test checks how MessagesAdapter orders messages, picks a row layout for each
 * message and reacts to updates and removals. Messages are built in memory with local ids, and the
 * stored user decides which ones are the user's own.
 */
package me.vallavel.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import me.vallavel.AppTestCase;
import me.vallavel.R;
import me.vallavel.model.Chat;
import me.vallavel.model.Message;
import me.vallavel.model.User;
import me.vallavel.model.UserController;

public class MessagesAdapterTest extends AppTestCase {

    /**
     * Derives every field from the local id. For example, id 3 gives text t3, image paths ending
     * in 3 and t3, and a time of 180000 ms, which is three minutes.
     */
    private static Message message(long localId, String username, boolean image, int status) {
        Message message = new Message();
        message._id = localId;
        message.username = username;
        message.text = "t" + localId;
        message.filePath = image ? "http://i/" + localId : null;
        message.fileThumbPath = image ? "http://i/t" + localId : null;
        message.status = status;
        message.created = localId * 60000;
        return message;
    }

    @Test
    public void olderPagesGoOnTopNewMessagesAtTheBottomEachWithItsOwnRow() throws Exception {
        UserController.getInst().storeUser(new User(new JSONObject().put("username", "me")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessagesAdapter adapter = new MessagesAdapter(activity, new Chat(new JSONObject().put("title", "bob")));
        Message ownImage = message(4, "me", true, Message.STATUS_POSTING_IMAGE);
        // Each addAll adds an older page: the second one, with id 1, goes above the first, while
        // add puts id 4 at the bottom, giving the order 1, 2, 3, 4.
        adapter.addAll(Arrays.asList(message(3, "bob", true, 0), message(2, "me", false, 0)));
        adapter.addAll(Arrays.asList(message(1, "bob", false, 0)));
        adapter.add(ownImage);

        assertEquals(4, adapter.getCount());
        // The four rows are other text, own text, other image and own image. The view type equals
        // the position, so each combination has its own type.
        assertEquals(4, adapter.getViewTypeCount());
        for (int position = 0; position < 4; position++) {
            assertEquals(position + 1, adapter.getItem(position)._id);
            assertEquals(position, adapter.getItemViewType(position));
        }
        TextView name = adapter.getView(0, null, null).findViewById(R.id.username_view);
        assertEquals("Bob", name.getText().toString());
        assertEquals("t2", ((TextView) adapter.getView(1, null, null).findViewById(R.id.text_view)).getText().toString());
        // An own image that is still posting shows a cancel button.
        assertEquals(View.VISIBLE, adapter.getView(3, null, null).findViewById(R.id.btn_cancel).getVisibility());

        Message sent = message(4, "me", true, Message.STATUS_SENT);
        // A separate object with the same local id replaces the stored message, and once it is
        // sent its row loses the cancel button.
        adapter.update(sent);
        assertEquals(Message.STATUS_SENT, adapter.getItem(3).status);
        assertEquals(View.GONE, adapter.getView(3, null, null).findViewById(R.id.btn_cancel).getVisibility());
        // Removal matches by local id, not by object identity.
        adapter.remove(message(2, "me", false, 0));
        assertEquals(3, adapter.getCount());
        assertNull(adapter.getItemById(2));
    }
}
