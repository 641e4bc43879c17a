/*
 * Routes each command from the server, by its action name, to a handler that updates the local
 * chat and message tables, the typing state, the avatar cache or the language. The JSON is first
 * parsed into a model object such as Message, Chat or MessageStatus. Incoming messages are dropped
 * unless their chat is already stored, and are skipped if their server id is already known. Own
 * messages confirm a pending sent message, while messages from others raise a sound or a
 * notification and are then stored. Actions not listed in the switch are ignored.
 */
package me.vallavel.msgx;

import android.content.Context;

import com.zendevia.asyncmvp.core.PreferencesManager;
import com.zendevia.asyncmvp.core.Presenter;

import java.util.Arrays;
import java.util.List;

import me.vallavel.R;
import me.vallavel.api.RestApiClient;
import me.vallavel.app.ActivityLifeCycleHandler;
import me.vallavel.app.MsgxApplication;
import me.vallavel.database.TableChats;
import me.vallavel.database.TableMessages;
import me.vallavel.imageloader.ImageCache;
import me.vallavel.model.Chat;
import me.vallavel.model.Message;
import me.vallavel.model.MessageStatus;
import me.vallavel.model.TypingPacket;
import me.vallavel.model.UpdateAvatarPacket;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.utils.BadgeUtils;
import me.vallavel.utils.Const;
import me.vallavel.utils.LangManager;
import me.vallavel.utils.NotificationUtils;

import org.json.JSONObject;

public class CommandHandler implements CommandListener {

    private Context mContext;

	/**
	 * Gets typing events, and is also told each time a message arrives in a known chat.
	 */
	private TypingManager mTypingManager;

    public CommandHandler(Context context) {
        mContext = context;
		mTypingManager = new TypingManager();
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void onCommand(String action, JSONObject data) {
        switch (action) {
            // Text and image packets share the same Message parsing and handling.
            case "message_new":
            case "image_new":
                onMessageReceived(new Message(data));
                break;
            case "message_status":
                onMessageStatus(new MessageStatus(data));
                break;
            case "create_chat":
                onChatCreated(new Chat(data));
                break;
            case "chat_update":
                onChatUpdate(new Chat(data));
                break;
            case "update_avatar":
                // Only the username is taken from the avatar packet.
                onUpdateAvatar(new UpdateAvatarPacket(data).username);
                break;
            case "update_language":
                LangManager.getInstance().loadLanguage(true, null);
                break;
            case "chat_user_typing":
				if (mTypingManager != null) {
					TypingPacket packet = new TypingPacket(data);
					mTypingManager.onUserTyping(packet.chatId, packet.username);
				}
                break;
        }
    }

    protected void onChatCreated(Chat chat) {
        // History is fetched only for a chat not yet stored locally, and only when the
        // new_user_sign_up preference is false. Any failure is swallowed, so the chat itself is
        // still saved.
        if (TableChats.getInstance().getChat(chat.id) == null) {
            try {
                if (!PreferencesManager.getInst().get("new_user_sign_up", false)) {
                    Message messages[] = RestApiClient.getHistory(chat.id, -1L, UserController.getInst().getToken());
                    TableMessages.getInstance().addAll(chat.id, Arrays.asList(messages));
                }
            } catch (Exception e) {
            }
        }
        // Runs whether the history fetch was skipped, succeeded or failed.
        TableChats.getInstance().addOrReplaceChat(chat);
    }

    protected void onChatUpdate(Chat chat) {
        TableChats.getInstance().updateChat(chat);
    }

    protected void onMessageReceived(Message message) {
        User user = UserController.getInst().getUser();
        // A message for a chat that is not stored locally is dropped, and no notification is shown
        // for it.
        final Chat chat = TableChats.getInstance().getChat(message.chatId);
        if (chat != null) {
			mTypingManager.onMessageReceived(chat.id);
			// Deduplicates by server id, so a re-delivered packet neither notifies nor stores
			// twice.
			Message existedMessage = TableMessages.getInstance().getMessageByServerId(message.id);
            if (existedMessage == null) {
                // unhide the chat
                if (chat.hidden == 1) {
                    chat.hidden = 0;
                    TableChats.getInstance().updateChat(chat);
                }

                // The first pending message with equal content takes this server message's data,
                // keeps its local _id and becomes sent. If nothing matches, the own message is not
                // stored at all.
                if (message.username.equals(user.username)) { // own message: match it to a pending one
                    List<Message> messages = TableMessages.getInstance().getSendingMessages(message.chatId);
                    for (Message msg : messages) {
                        if (msg.equalsContent(message)) {
                            message._id = msg._id;
                            message.status = Message.STATUS_SENT;
                            TableMessages.getInstance().updateMessage(message, true);
                            break;
                        }
                    }
                } else { // from companion
                    long lastMessageTime = PreferencesManager.getInst().get("last_message_time", 0L);
                    // A sound plays only when the packet asks for one and it was created after the
                    // stored last_message_time.
                    boolean playSound = message.sound && lastMessageTime < message.created;

                    if (ActivityLifeCycleHandler.isApplicationVisible()) {
                        if (playSound) {
                            NotificationUtils.playNotification();
                        }
                    } else {
                        // The badge is raised before the title is chosen, so the count includes
                        // this message.
                        int badge = BadgeUtils.getBadge() + 1;
                        BadgeUtils.setBadge(badge);

                        String title;
                        long chatId;
                        if (badge > 1) {
                            title = mContext.getString(R.string.push_unread_count, badge);
                            // if all unread messages are from this chat - open it
                            if (badge > TableMessages.getInstance().getUnreadMessagesCount(message.chatId) + 1) {
                                // else open chat list
                                chatId = 0;
                            } else {
                                chatId = message.chatId;
                            }
                        } else {
                            // Used for the first unread message only, for example "alice:hi". An
                            // image shows "Photo" instead of its text.
                            title = message.username + ":" + (message.isImage() ? "Photo" : message.text);
                            chatId = message.chatId;
                        }
                        NotificationUtils.showNotification(title, chatId);
                    }

                    // Stored after any notification, whether the app is visible or not.
                    TableMessages.getInstance().addMessage(message, true);
                }
            }
        }
    }

    protected void onMessageStatus(MessageStatus messageStatus) {
        Message message = TableMessages.getInstance().getMessageByServerId(messageStatus.messageId);
        // Only read is acted on. Other statuses and unknown ids are ignored.
        if (message != null && messageStatus.status == MessageStatus.READ) {
            message.status = Message.STATUS_READ;
            TableMessages.getInstance().updateMessage(message, true);
        }
    }

    protected void onUpdateAvatar(String username) {
        // Drops the cached avatar so it will be loaded anew, then broadcasts the username to
        // views.
        ImageCache.getInstance(MsgxApplication.getInstance()).removeFromCache(User.getAvatarUrl(username));
        Presenter.getInst().sendViewMessage(Const.BROADCAST.AVATAR_UPDATE, username);
    }

}
