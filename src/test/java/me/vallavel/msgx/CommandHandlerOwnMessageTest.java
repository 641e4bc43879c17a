/*
 * Feeds message_new commands to CommandHandler as the server would send them. It checks how a copy
 * of the signed-in user's own message is matched against local rows of chat 7 that have no server
 * id yet. A copy confirms the sending row whose text matches, and a copy that matches only a
 * failed row changes nothing. A message from anyone else makes a hidden chat visible again.
 */
package me.vallavel.msgx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import me.vallavel.AppTestCase;
import me.vallavel.database.TableChats;
import me.vallavel.database.TableMessages;
import me.vallavel.model.Chat;
import me.vallavel.model.Message;
import me.vallavel.model.User;
import me.vallavel.model.UserController;

public class CommandHandlerOwnMessageTest extends AppTestCase {

    private final CommandHandler handler = new CommandHandler(RuntimeEnvironment.getApplication());
    private final TableMessages table = TableMessages.getInstance();

    /**
     * Keys and values alternate after the action, and every command gets the same creation time;
     * an odd count throws on the missing value.
     */
    private void receive(String action, Object... pairs) throws Exception {
        JSONObject json = new JSONObject().put("action", action).put("created", "2030-01-02T03:04:05");
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        handler.onCommand(action, json);
    }

    /**
     * Stores a local row from user "me" in chat 7 with no server id; the checks later find it
     * again by its _id.
     */
    private Message pending(String text, int status) {
        Message message = new Message();
        message.chatId = 7;
        message.username = "me";
        message.text = text;
        message.status = status;
        table.addMessage(message, false);
        return message;
    }

    @Test
    public void ownCopiesConfirmTheFirstSendingMessageAlikeAndOthersUnhideTheChat() throws Exception {
        // Stores "me" as the signed-in user, so copies from "me" count as the user's own.
        UserController.getInst().storeUser(new User(new JSONObject().put("username", "me")));
        Chat chat = new Chat(new JSONObject().put("chat_id", 7).put("title", "bob"));
        chat.hidden = 1;
        TableChats.getInstance().addOrReplaceChat(chat);
        Message a = pending("a", Message.STATUS_SENDING);
        Message b = pending("b", Message.STATUS_SENDING);
        Message failed = pending("c", Message.STATUS_ERROR);

        // Text "b" picks row b over the older sending row a, so matching goes by text, and b takes
        // server id 10 and the sent status.
        receive("message_new", "id", 10, "chat_id", 7, "username", "me", "text", "b");
        Message confirmed = table.getMessageByServerId(10);
        assertEquals(b._id, confirmed._id);
        assertEquals(Message.STATUS_SENT, confirmed.status);
        assertEquals(Message.STATUS_SENDING, table.getMessageByLocalId(a._id).status);
        // The only row with text "c" has the error status, so nothing is confirmed: no row gets id
        // 11 and its server id stays 0.
        receive("message_new", "id", 11, "chat_id", 7, "username", "me", "text", "c");
        assertNull(table.getMessageByServerId(11));
        assertEquals(0, table.getMessageByLocalId(failed._id).id);

        // A message from another user resets the chat's hidden value from 1 to 0.
        receive("message_new", "id", 12, "chat_id", 7, "username", "bob", "text", "hi");
        assertEquals(0, TableChats.getInstance().getChat(7).hidden);
    }
}
