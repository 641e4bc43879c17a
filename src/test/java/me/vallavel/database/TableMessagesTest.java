/*
 * Tests on the singleton TableMessages check how pages of a chat come out and how unread, sending
 * and failed messages are picked by status, chat, owner and signed-in user. They also check how a
 * server id that is already stored, or a history page, is written.
 */
package me.vallavel.database;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.vallavel.AppTestCase;
import me.vallavel.model.Message;
import me.vallavel.model.User;
import me.vallavel.model.UserController;

public class TableMessagesTest extends AppTestCase {

    private final TableMessages table = TableMessages.getInstance();

    @Before
    public void signedIn() throws Exception {
        UserController.getInst().storeUser(new User(new JSONObject().put("username", "me")));
    }

    static Message message(long id, long chatId, String username, int status, long created) {
        Message message = new Message();
        message.id = id;
        message.chatId = chatId;
        message.username = username;
        message.text = "t" + id;
        message.status = status;
        message.created = created;
        return message;
    }

    private static List<Long> ids(List<Message> messages) {
        List<Long> ids = new ArrayList<>();
        for (Message message : messages) {
            // Unsent messages have server id 0, so they are listed as their negated local id,
            // which keeps both kinds in one list.
            ids.add(message.id == 0 ? -message._id : message.id);
        }
        return ids;
    }

    @Test
    public void pagesComeNewestFirstWithUnsentOnTopAndTheNextPageBelowTheOldestId() {
        // A burst within one second: the server's times have whole seconds.
        for (long id = 1; id <= 22; id++) {
            table.addMessage(message(id, 1, "bob", 0, 1000), false);
        }
        // addMessage returns the local id, which is needed to spot the unsent rows in the results.
        long first = table.addMessage(message(0, 1, "me", 2, 30000), false);
        long second = table.addMessage(message(0, 1, "me", 3, 31000), false);
        table.addMessage(message(23, 2, "bob", 0, 40000), false);

        // -1 asks for the newest page: 20 rows, with the two unsent ones on top, newest first,
        // then server ids 22 down to 5.
        List<Long> page = ids(table.getMessages(1, -1));
        assertEquals(20, page.size());
        assertEquals(Arrays.asList(-second, -first, 22L, 21L), page.subList(0, 4));
        assertEquals(5L, (long) page.get(19));
        // Passing the oldest id shown asks for the rows below it, here the remaining 4 down to 1.
        assertEquals(Arrays.asList(4L, 3L, 2L, 1L), ids(table.getMessages(1, 5)));
        assertEquals(23L, table.getLastMessage(2).id);
    }

    @Test
    public void unreadSendingAndFailedMessagesAreSelectedByStatusOwnerAndUser() throws Exception {
        table.addMessage(message(1, 1, "bob", 0, 1), false);
        table.addMessage(message(2, 1, "bob", 5, 2), false);
        table.addMessage(message(3, 1, "bob", Message.STATUS_READ, 3), false);
        table.addMessage(message(4, 1, "me", Message.STATUS_SENT, 4), false);
        Message sending = message(0, 1, "me", Message.STATUS_SENDING, 5);
        table.addMessage(sending, false);
        table.addMessage(message(0, 2, "me", Message.STATUS_SENDING, 6), false);
        Message failed = message(0, 2, "me", Message.STATUS_ERROR, 7);
        table.addMessage(failed, false);
        UserController.getInst().storeUser(new User(new JSONObject().put("username", "ann")));
        // Stored while ann is signed in, so it is not counted for me.
        table.addMessage(message(5, 1, "bob", 0, 8), false);
        table.addMessage(message(0, 2, "ann", Message.STATUS_ERROR, 9), false);
        UserController.getInst().storeUser(new User(new JSONObject().put("username", "me")));

        // Unread are bob's chat-1 messages with status 0 or 5. The read one, the own one and the
        // one stored under ann are left out.
        assertEquals(2, table.getUnreadMessagesCount(1));
        assertEquals(Arrays.asList(2L, 1L), ids(table.getUnreadMessages(1)));
        // Only chat 1's own sending row is picked; chat 2's sending row is left out.
        assertEquals(Arrays.asList(-sending._id), ids(table.getSendingMessages(1)));
        // Failed rows are picked across chats, but ann's is left out for the signed-in user.
        assertEquals(Arrays.asList(-failed._id), ids(table.getErrorMessages()));

        // A server id already stored updates that row; a history page is stored as read.
        Message again = message(1, 1, "bob", 0, 1);
        again.text = "edited";
        table.addMessage(again, false);
        assertEquals("edited", table.getMessageByServerId(1).text);
        // The passed object is expected to carry the local id of the row it updated.
        assertEquals(again._id, table.getMessageByServerId(1)._id);
        // The page is stored under chat 1 and as read, so the unread count stays at 2.
        table.addAll(1, Arrays.asList(message(6, 0, "bob", 0, 10)));
        assertEquals(Message.STATUS_READ, table.getMessageByServerId(6).status);
        assertEquals(2, table.getUnreadMessagesCount(1));
    }
}
