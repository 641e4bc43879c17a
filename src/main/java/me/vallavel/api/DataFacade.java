/*
 * Combines the local chat and message tables with REST calls for the current user. Chats are read
 * locally, enriched with last message and unread count, then sorted newest first. Messages come
 * from the local table first, and the server is called only when nothing is stored; fetched pages
 * are saved locally. Avatar upload scales the picked image to a temp file, posts it, deletes the
 * file, and retries network failures.
 */
package me.vallavel.api;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.vallavel.database.TableChats;
import me.vallavel.database.TableMessages;
import me.vallavel.model.Chat;
import me.vallavel.model.ImagePath;
import me.vallavel.model.Message;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.utils.ImageUtils;
import me.vallavel.utils.L;

import org.json.JSONException;

public class DataFacade {

    public static List<Chat> getChats() {
        final User user = UserController.getInst().getUser();
        List<Chat> chats = TableChats.getInstance().getChats(user.username, false);
        // Each chat costs two more table queries, one for its last message and one for its unread
        // count.
        for (Chat chat : chats) {
            chat.lastMessage = TableMessages.getInstance().getLastMessage(chat.id);
            chat.unreadCount = TableMessages.getInstance().getUnreadMessagesCount(chat.id);
        }
        // Chats with a last message sort by that message's time, newest first. Chats with no
        // messages sort by their own creation time. Any chat with a message sorts before any chat
        // without one. For example, last messages at 200 and 100 put the 200 chat first.
        Collections.sort(chats, new Comparator<Chat>() {
            @Override
            public int compare(Chat lhs, Chat rhs) {
                Message lhsMsg = lhs.lastMessage;
                Message rhsMsg = rhs.lastMessage;
                if (lhsMsg != null && rhsMsg != null) {
                    return lhsMsg.created > rhsMsg.created ? -1 : lhsMsg.created < rhsMsg.created ? 1 : 0;
                } else if (lhsMsg == null && rhsMsg == null) {
                    return lhs.created > rhs.created ? -1 : lhs.created < rhs.created ? 1 : 0;
                } else {
                    return lhsMsg != null ? -1 : 1;
                }
            }
        });
        return chats;
    }

    public static List<Message> getMessages(long chatId, long firstMessageId) {
        final String token = UserController.getInst().getToken();
        List<Message> messages = TableMessages.getInstance().getMessages(chatId, firstMessageId);
        // A null or empty local result triggers a server fetch. If that fetch fails, the error is
        // logged and the local result is returned, which may be null.
        if (messages == null || messages.size() == 0) {
            try {
                messages = new ArrayList<>(Arrays.asList(RestApiClient.getHistory(chatId, firstMessageId, token)));
                // Fetched messages are stored so the next call for the same chatId and
                // firstMessageId is served from the table.
                TableMessages.getInstance().addAll(chatId, messages);
            } catch (JSONException | IOException | ApiException e) {
                L.e(e);
            }
        }
        return messages;
    }

    public static ImagePath updateAvatar(Uri uri) {
        int attempt = 0;
        ImagePath path = null;
        // Only IOException causes a retry, with a 5 second pause, for at most 3 attempts. Any
        // other exception stops at once, and the method then returns null. A null from a single
        // attempt also ends the loop, since no exception was thrown.
        while (attempt < 3) {
            try {
                path = updateAvatarAttempt(uri);
                break;
            } catch (IOException e) {
                attempt++;
                try {
                    Thread.sleep(1000 * 5);
                } catch (InterruptedException ignore) {
                }
            } catch (Exception ignore) {
                break;
            }
        }
        return path;
    }

    private static ImagePath updateAvatarAttempt(Uri uri) throws Exception {
        File image = null;
        try {
            // If scaling returns no path, nothing is uploaded and null is returned.
            String path = ImageUtils.createScaledImage(uri, 200, 200, 100);
            if (path != null) {
                image = new File(path);
                return RestApiClient.postProfileImage(image.getAbsolutePath());
            }
        } finally {
            // The scaled temp file is deleted whether the upload returns or throws.
            if (image != null) {
                image.delete();
            }
        }
        return null;
    }

}
