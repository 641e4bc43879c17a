/*
 * A test fills the chat and message tables for two users. It checks that DataFacade.getChats
 * returns only the signed-in user's visible chats, in the order and with the unread counts and
 * last messages encoded in the expected string.
 */
package me.vallavel.api;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import me.vallavel.AppTestCase;
import me.vallavel.database.TableChats;
import me.vallavel.database.TableMessages;
import me.vallavel.model.Chat;
import me.vallavel.model.Message;
import me.vallavel.model.User;
import me.vallavel.model.UserController;

public class DataFacadeTest extends AppTestCase {

    /**
     * Changes the signed-in user, which decides whose rows the later calls see.
     */
    public static void as(String username) throws Exception {
        UserController.getInst().storeUser(new User(new JSONObject().put("username", username)));
    }

    public static void chat(long id, String title, long created, int hidden) {
        Chat chat = new Chat(new JSONObject());
        chat.id = id;
        chat.title = title;
        chat.created = created;
        chat.hidden = hidden;
        TableChats.getInstance().addOrReplaceChat(chat);
    }

    public static void message(long chatId, long id, String owner, long created, int status, String image) {
        Message message = new Message();
        message.chatId = chatId;
        message.id = id;
        message.username = owner;
        message.created = created;
        message.status = status;
        message.text = "t" + id;
        message.filePath = message.fileThumbPath = image;
        TableMessages.getInstance().addMessage(message, false);
    }

    @Test
    public void chatsAreTheUsersVisibleOnesNewestFirstWithUnreadCounts() throws Exception {
        as("other");
        chat(9, "theirs", 1, 0);
        message(9, 90, "x", 99000, 0, null);
        message(1, 5, "ann", 1000, 0, null); // the other user's copy of a message
        as("me");
        // hidden -1 still counts as visible; only eve's chat, with hidden 1, is left out.
        chat(1, "ann", 100, -1);
        message(1, 10, "ann", 900, 6, null);
        message(1, 11, "ann", 1000, 0, null);
        message(1, 12, "me", 1100, 4, null);
        message(1, 13, "ann", 1100, 0, null); // same second: the higher id is the later one
        chat(2, "bob", 5000, 0);
        chat(3, "carl", 100, 0);
        message(3, 30, "carl", 2900, 0, null);
        message(3, 31, "carl", 3000, 5, null);
        chat(4, "dan", 2000, 0);
        chat(5, "eve", 100, 1);
        message(5, 50, "eve", 9000, 0, null);

        List<Chat> chats = DataFacade.getChats();
        StringBuilder seen = new StringBuilder();
        for (Chat chat : chats) {
            seen.append(chat.title).append(chat.unreadCount)
                    .append(chat.lastMessage != null ? chat.lastMessage.id : 0).append(' ');
        }
        // Chats with messages come first, ordered by their last message's time: carl at 3000
        // before ann at 1100. Chats without messages follow, ordered by creation: bob at 5000
        // before dan at 2000. Carl's 2 unread have statuses 0 and 5. Ann's 2 unread are 11 and 13,
        // not 10 with status 6 or the own 12, and her last message is 13.
        assertEquals("carl231 ann213 bob00 dan00 ", seen.toString());
    }
}
